/*
 * Chooses a slot in a rotating set of files named base, separator and index 0 to n-1 by comparing
 * the modification times of the slots that exist. From the command line it prints the name of the
 * slot to write next.
 */
package com.jaltatia.eagle.EWatch;

import java.io.File;
import java.util.Date;

public class FileVersion {


    public static int findCurrent (String fname, String sep, int n) {

        // Stays -1 when no slot exists. The first existing index is taken as the default, and it
        // is replaced whenever another slot is newer than the one being examined.
        int k = -1;

        for (int i = 0; i < n; i++) {
            String finame = fname + sep + i;
            File fi = new File (finame);

            if (fi.isFile()) {
                Date di = new Date (fi.lastModified());

                if (k == -1) k = i;
                for (int j = 0; j < n; j++) {
                    if (i == j) continue;
                    String fjname = fname + sep + j;
                    File fj = new File (fjname);
                    if (fj.isFile()) {
                        Date dj = new Date (fj.lastModified());
                        // Equal timestamps never replace k, and the last replacement in scan order
                        // wins; with only .0 and .1 present and .1 newer, the result is 1.
                        if (dj.after (di))
                            k = j;
                    }
                }
            }
        }

        return k;
    }

    public static int findNext (String fname, String sep, int n) {

        int k = findCurrent (fname, sep, n);

        // The result wraps past the end and turns -1 into 0. With n 4, k 3 gives 0 and no files at
        // all gives 0.
        return (k + 1) % n;
    }


    public static void main (String[] args) {

        if (args.length != 2) {
            System.out.println ("Usage: java FileVersion filename Nmax");
            System.out.println ("       java com...FileVersion e:/work/log 4");
            System.exit(-1);
        }
        else {
            String fname = args[0];
            String sep = ".";
            try {
                int Nmax = Integer.parseInt (args[1]);
                int k = findNext (fname, sep, Nmax);
                // For the arguments e:/work/log 4 with no existing slots this prints
                // e:/work/log.0.
                fname = fname + sep + k;
                System.out.println ("Next Version: " + fname);
            }
            catch (NumberFormatException e) {
                System.out.println (e);
            }
        }

    }
}
