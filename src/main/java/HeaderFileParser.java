/*
 * Opens the binary data file named by the first argument and prints its timebase to standard
 * output.
 */
import cassini.mag.flatfile.BinaryDataReader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class HeaderFileParser {

    public static void main(String[] args) throws FileNotFoundException, IOException {
        BinaryDataReader reader = new BinaryDataReader(args[0], false);
        System.out.println("timebase = " + reader.getTimebase());
    }

}
