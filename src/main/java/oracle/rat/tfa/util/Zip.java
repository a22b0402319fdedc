/*
 * Writes and reads zip archives: it extracts an archive into a directory and zips the top-level
 * files of the database home. It also zips the trace files listed in a request file, swapping in a
 * trimmed copy when the database entry says a file is excessive for the requested date range, and
 * zips three inventory files into one archive. Output names carry a timestamp from getCurrentDate.
 * Each method prints caught exceptions and returns normally instead of rethrowing them.
 */
package oracle.rat.tfa.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;

public class Zip
{
    /**
     * destDir is joined to each entry name by plain concatenation, so it needs a trailing
     * separator. "/tmp/out/" + "a.txt" gives "/tmp/out/a.txt", while "/tmp/out" + "a.txt" gives
     * "/tmp/outa.txt", which the check below skips because it does not start with "/tmp/out/".
     */
    public static void unzipFile(String file, String destDir)
    {
        BufferedOutputStream dest = null;
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(file);

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                System.out.println("Extracting: " + entry);
                int count;
                int BUFFER = 2048;
                byte data[] = new byte[BUFFER];
                File outFile = new File(destDir + entry.getName());
                // skip entries that would be written outside the destination directory
                if (!outFile.getCanonicalPath().startsWith(new File(String.valueOf(destDir)).getCanonicalPath() + File.separator))
                {
                    continue;
                }
                // write the files to the disk
                FileOutputStream fos = new FileOutputStream(outFile);
                dest = new BufferedOutputStream(fos, BUFFER);

                // read returns -1 at the end of the current entry, not at the end of the archive;
                // getNextEntry then moves to the next one.
                while ((count = zis.read(data, 0, BUFFER)) != -1)
                {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
            zis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public static String getCurrentDate()
    {
        // For example, "03.15.2024-10.30.05"; it has no slashes or colons, so it can be used
        // inside file names.
        String pattern = "MM.dd.yyyy-HH.mm.ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);

        return format.format(new Date());
    }

    public static void zipDatabase()
    {
        List<File> files = null;
        // When getDbZipName returns null, the concatenation ends in the text "null", which the
        // check below treats as having no zip name.
        String outFilename = Properties.getInstance().dbzipDir + Properties.getInstance().getDbZipName();
        if (outFilename != null && !outFilename.endsWith("null"))
        {
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(File f, String name)
                {
                    return true;
                }
            };

            File dir = Properties.getInstance().dbHome;

            System.out.println("Database Directory to Zip: " + dir.getAbsolutePath());


            // listFiles returns null when dbHome is not a readable directory, which makes the next
            // line throw. Subdirectories are skipped.
            File[] array = dir.listFiles();

            // Copied into an ArrayList so the iterator walks a plain list of the directory's
            // entries.
            files = new ArrayList<File>(Arrays.asList(array));

            Iterator<File> iter = files.iterator();
            byte[] buf = new byte[1024];
            File f = null;

            System.out.println("--> Database Has " + array.length + " files");

            try
            {
                Output.print(getCurrentDate());
                System.out.println("Zipping up database to: " + outFilename);
                String filename;

                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));
                while (iter.hasNext())
                {
                    f = iter.next();
                    // Only regular files directly under dbHome go into the archive.
                    if (f.isDirectory())
                    {
                        continue;
                    }
                    filename = f.getAbsolutePath();
                    System.out.println("Adding " + f.getAbsolutePath() + " to the zip, size: " + f.length());
                    FileInputStream in = new FileInputStream(f.getAbsolutePath());
                    int startName = 0;
                    // Keeps only the base name after the last backslash or platform separator,
                    // e.g. "/db/home/data.db" becomes the entry "data.db", so the archive is flat.
                    if (filename.lastIndexOf('\\') != -1)
                    {
                        startName = filename.lastIndexOf('\\');
                    }
                    else
                    {
                        startName = filename.lastIndexOf(File.separator);
                    }
                    filename = filename.substring(startName + 1); // Strip the path information
                    out.putNextEntry(new ZipEntry(filename));

                    // Transfer bytes from the file to the ZIP file
                    int len;
                    while ((len = in.read(buf)) > 0)
                    {
                        out.write(buf, 0, len);
                    }

                    // Complete the entry
                    out.closeEntry();
                    in.close();
                }
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads Properties.tracefileRequestFile, where "START DATE:" and "END DATE:" lines hold dates
     * as MM/dd/yyyy HH:mm and every other line is a file path. Listed paths that exist are zipped
     * into a timestamped archive in tracefileOutputDir.
     */
    public static void zipTraceFiles()
    {
        Date startDate = null;
        Date endDate = null;
        BufferedReader reader = null;
        Vector<String> fileArray = new Vector<String>();

        DbGet dbg = null;

        try
        {
            reader = new BufferedReader(new FileReader(Properties.tracefileRequestFile));
            String line;
            DateFormat formatter;
            formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            while ((line = reader.readLine()) != null)
            {
                if (line.startsWith("START DATE:"))
                {
                    // For example, "START DATE: 03/15/2024 10:30" is parsed as that minute. A line
                    // that fails to parse throws ParseException, which ends reading; the paths
                    // collected so far are still zipped, and a date not yet read stays null.
                    startDate = formatter.parse(line.replaceAll("START DATE:", "").trim());
                }
                else if (line.startsWith("END DATE:"))
                {
                    endDate = formatter.parse(line.replaceAll("END DATE:", "").trim());
                }
                else
                {
                    File f = new File(line);
                    if (f.exists())
                    {
                        fileArray.add(line);
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        byte[] buf = new byte[1024];
        dbg = new DbGet();

        try
        {
            String outFilename = getCurrentDate();
            Output.print(outFilename);
            // For example, tracefileOutputDir + "tracefiles.03.15.2024-10.30.05.zip"; the
            // directory value must end with a separator.
            outFilename = Properties.getInstance().tracefileOutputDir + "tracefiles." + outFilename + ".zip";
            Output.print("Zip File: " + outFilename);
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));

            String zipFilename;
            zipFilename = "";
            Output.print("ARRAY SIZE: " + fileArray.size());
            for (int j = 0; j < fileArray.size(); j++)
            {
                String fname = fileArray.get(j);
                Output.print("Lookup file in database: " + fname);
                FileEntity file = dbg.lookupFile(fname);

                FileInputStream in;
                // An excessive file is replaced by the trimmed copy from createTrimFile, and that
                // copy's name becomes the entry name. Any other file is zipped from its listed
                // path, with that path as the entry name.
                if (file.isExcessive(startDate, endDate))
                {
                    Output.print("EXCESSIVE: " + fname);
                    FileEntity fe2 = file.createTrimFile(startDate, endDate);
                    zipFilename = fe2.getFileName();
                    in = new FileInputStream(zipFilename);
                    System.out.println("Trimming " + fname);
                    System.out.println("Adding " + fname + " to the zip");
                    out.putNextEntry(new ZipEntry(zipFilename));
                }
                else
                {
                    System.out.println("Adding " + fname + " to the zip");
                    in = new FileInputStream(fname);
                    out.putNextEntry(new ZipEntry(fname));
                }
                // Transfer bytes from the file to the ZIP file
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                // Complete the entry
                out.closeEntry();
                in.close();
            }
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static String getHostInfo()
    {
        Host h = new Host();

        return h.getHostname();
    }

    private static void deleteFile(String filePath)
    {
        File f = new File(filePath);
        if (f.exists())
        {
            f.delete();
        }
    }

    /**
     * Zips the three given files in the order host inventory, GI inventory, grid info, using each
     * path as given as its entry name. The archive is named inventoryXMLFile + "." + timestamp +
     * "." + local hostname + ".zip". A missing file throws FileNotFoundException, which skips the
     * files after it.
     */
    public static void zipInventoryFile(String hostInventory, String GIInventory, String GridInfo)
    {
        String outFilename = "";

        String[] files =
        { hostInventory, GIInventory, GridInfo };

        byte[] buf = new byte[1024];

        try
        {
            Output.print(getCurrentDate());

            outFilename = Properties.getInstance().inventoryXMLFile + "." + getCurrentDate() + "." + getHostInfo() + ".zip";
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFilename));

            FileInputStream in;
            for (int i = 0; i < files.length; i++)
            {
                String filename = files[i];
                in = new FileInputStream(filename);
                out.putNextEntry(new ZipEntry(files[i]));

                // Transfer bytes from the file to the ZIP file
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
                in.close();
            }

            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void main(String[] args)
    {
        // Expects the first argument, which goes to Properties.getInstance before the database is
        // zipped; with no arguments this line throws ArrayIndexOutOfBoundsException.
        Properties.getInstance(args[0]);

        Zip.zipDatabase();

    }

}
