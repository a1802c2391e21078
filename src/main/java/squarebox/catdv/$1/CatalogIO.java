/*
 * Reads and writes catalogs, either as a zip archive holding a database.xml entry plus one stored
 * JPEG entry per thumbnail, or as a bare database.xml file. Opening a zip parses the XML twice. A
 * light first pass sizes the progress total, then CatalogHandler builds the catalog, loading
 * thumbnail bytes from the zip once the CLIPS element starts. Loading works through static state
 * (the progress monitor and counters, and the thumbnailIds map), so two opens at once would
 * overwrite each other's state. Saving builds the XML in memory, stores it as the first zip entry,
 * then appends the thumbnails; item failures go into writeError and are thrown only after the
 * archive is finished.
 */
package squarebox.catdv.$1;

import com.apple.mrj.MRJFileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;

import squarebox.$0.Checksum;
import squarebox.$0.ProgressMonitor;
import squarebox.catdv.CatdvInfo;
import squarebox.catdv.Dialogs;
import squarebox.catdv.$3.$2.ThumbnailStore;

public class CatalogIO 
{
   /**
    * Written as the DATABASE VERSION attribute and compared on load with String.compareTo,
    * character by character; e.g. a file marked 2.10 counts as later because its third character 1
    * sorts above 0.
    */
   private static final String VERSION = "2.02";
   /**
    * Set by open for the length of a load and cleared afterwards; advanceProgress reports only
    * while it is non-null.
    */
   private static ProgressMonitor progress;
   private static int progressTotal, progressDone;
   /**
    * Created fresh by each open and filled from THUMBNAIL elements (SRC to id); loadThumbnails
    * reads it for zip entries that carry no comment; set to null once the zip has been read.
    */
   private static Hashtable thumbnailIds;
   /**
    * thumbnailTotal counts THUMBNAIL elements that produced a Thumbnail and thumbnailsLoaded
    * counts restored JPEGs; open warns when the second is smaller.
    */
   private static int thumbnailsLoaded, thumbnailTotal;
   /**
    * Holds the first failure message from a save or toBytes call; both reset it before writing and
    * throw it once writing ends.
    */
   private static String writeError;
   /**
    * Threshold that checkChecksum compares against the fourth checksum number.
    */
   private static int checksumLimit = 1820; 

   /**
    * SAX handler for the real load pass: clips and sequences collect in items in document order,
    * program clips separately, and all are handed to the catalog when DATABASE closes. A
    * RuntimeException in one element is logged and counted instead of stopping the parse, so only
    * that element is lost.
    */
   private static class CatalogHandler extends HandlerBase
   {
      private Catalog catalog;
      private ZipFile zip;
      private PickList pickList;
      private Sequence sequence;
      private Vector items = new Vector(), programClips = new Vector();
      /**
       * missingThumbs counts THUMBNAIL elements for which Thumbnail.fromXml returned null.
       */
      private int missingThumbs, errors, position = 0;
      private String firstError;
      
      
      CatalogHandler(Catalog catalog, ZipFile zip)
      {
         this.catalog = catalog;
         this.zip = zip;
      }
      
      
      public void startElement(String tag, AttributeList attributes)
      {
         // Progress weight of this element: 1 by default, 2 for MEDIA, 4 for THUMBNAIL.
         int count = 1;
         progress.report("Reading catalog", progressDone, progressTotal);
         try
         {
            if (tag.equals("DATABASE"))
            {
               String version = attributes.getValue("VERSION");
               // A newer file only triggers a warning and skips the checksum test; for other files
               // a failed checksum throws, the catch below records it against DATABASE, and
               // readFormatInfo is then skipped.
               if (version != null && version.compareTo(VERSION) > 0)
               {
                  Dialogs.warn("Open catalog", 
                     "This catalog was saved by a later version\n" +
                     "of CatDV and may not open correctly.");
               }
               else
               {
                  checkChecksum(catalog, attributes.getValue("CATDV"),
                     attributes.getValue("CKSUM"));
               }
               catalog.readFormatInfo(attributes);
            }
            else if (tag.equals("DBINFO")) 
               catalog.readDbInfo(attributes);
            else if (tag.equals("USERCOLUMNS")) 
               catalog.readUserColumns(attributes);
            else if (tag.equals("CLIPS"))
            {
               try
               {
                  // CLIPS is written after THUMBNAILS, so by now thumbnailIds and thumbnailTotal
                  // are filled; the IOException is wrapped so it is counted like any other element
                  // error.
                  if (zip != null) loadThumbnails(catalog, zip);                  
               }
               catch (IOException exc)
               {
                  throw new RuntimeException(
                     "Error loading thumbnails: " + exc);
               }
            }
            else if (tag.equals("CLIP"))
            {
               Clip clip = new Clip(attributes);
               items.addElement(clip);
            }
            else if (tag.equals("PROGCLIP"))
            {
               ProgramClip clip = new ProgramClip(attributes);
               programClips.addElement(clip);
            }
            else if (tag.equals("TAPE"))
            {
               new Tape(catalog, attributes.getValue("NAME"));
            }
            else if (tag.equals("MEDIA"))
            {
               new CatdvMedia(catalog, attributes);
               count = 2;
            }
            else if (tag.equals("THUMBNAIL"))
            {
               Thumbnail thumb = Thumbnail.fromXml(catalog, attributes);
               if (thumb == null)
                  missingThumbs++;
               else
                  thumbnailTotal++;
               count = 4;
               String src = attributes.getValue("SRC"),
                  id = attributes.getValue("id");
               // Kept so a zip entry with no comment can still be matched to its thumbnail id by
               // entry name.
               if (src != null && id != null) thumbnailIds.put(src, id);
            }
            else if (tag.equals("IMPORTSOURCE"))
            {
               new ImportSource(catalog, attributes);
            }
            else if (tag.equals("SEQUENCE"))
            {
               // Stays the current sequence until the next SEQUENCE; a CLIPUSAGE before any
               // SEQUENCE throws NullPointerException, which is counted as an element error.
               sequence = new Sequence(attributes);
               System.out.println("Loading sequence " + sequence);
               items.addElement(sequence);
            }
            else if (tag.equals("CLIPUSAGE"))
            {
               ProgramClip clip = new ProgramClip(attributes);
               sequence.addUsage(clip);
            }
            else if (tag.equals("PICKLIST"))
            {
            }
            else if (tag.equals("ITEM"))
            {
               if (pickList != null)
               {
               }
            }
               
            // Reached only when the element succeeded, so a failed element adds no progress.
            progressDone += count;
         }
         catch (RuntimeException exc)
         {
            System.out.println("Error processing " + tag);
            exc.printStackTrace();
            // Only the first message is kept for the dialog; later failures only raise the count.
            if (firstError == null)
               firstError = exc.getMessage() + " in " + tag;
            errors++;
         }
      }


      public void endElement(String tag)
      {
         try
         {
            if (tag.equals("DATABASE"))
            {
               progress.report("Finishing", progressDone, progressTotal);
               // Runs once all elements are read; program clips are converted afterwards, and only
               // when there are any.
               catalog.load(items, missingThumbs);
               
               // From here progress is reported on a fixed 0 to 100 scale.
               progress.report(null, 95, 100);
               if (programClips.size() > 0)
               {
                  progress.report("Converting program clips", 96, 100);
                  catalog.convertProgramClips(programClips);
               }
            }
            else if (tag.equals("PICKLIST"))
            {
               pickList = null;
            }
         }
         catch (RuntimeException exc)
         {
            System.out.println("Error processing " + "</" + tag + ">");
            exc.printStackTrace();
            if (firstError == null)
               firstError = exc.getMessage() + " in " + tag;
            errors++;
         }
      }
      
      
      public int errorCount()
      {
         return errors;
      }
      
      
      public String firstError()
      {
         return firstError;
      }
   }


   /**
    * Builds a Catalog from a zip archive or, when the file name is exactly database.xml, from
    * plain XML; parse and I/O failures are thrown, while element-level errors in a zip are summed
    * up in one dialog afterwards.
    */
   public static Catalog open(File file, ProgressMonitor progress)
      throws Exception
   {
      Catalog catalog = new Catalog(file);
      CatalogIO.progress = progress;
      thumbnailIds = new Hashtable();
      thumbnailsLoaded = thumbnailTotal = 0;
      
      progress.report("Opening file", 0, 10);
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // catalogs are self-contained, so external entities are never resolved
      factory.setFeature(
         "http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature(
         "http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();

      if (!file.getName().equals("database.xml"))
      {
         ZipFile zip = new ZipFile(file);

         ZipEntry entry = zip.getEntry("database.xml");
         
         // Estimate progress total
         progressDone = progressTotal = 0;
         Enumeration e = zip.entries();
         while (e.hasMoreElements())
         {
            e.nextElement();
            // Matches the 12 that loadThumbnails adds for every zip entry, database.xml included.
            progressTotal += 12;         // per zip entry
         }
         InputStream in = zip.getInputStream(entry);
         // Counting pass: each element adds the weight the real pass is expected to use, while
         // section tags instead move the bar through fixed steps 1 to 4 of 100 so the user sees
         // activity.
         parser.parse(new InputSource(in), new HandlerBase()
         {
            public void startElement(String tag, AttributeList attributes)
            {
               if (tag.equals("CLIP") || tag.equals("PROGRAMCLIP"))
                  progressTotal += 4;
               else if (tag.equals("MEDIA"))
                  progressTotal += 2;
               else if (tag.equals("THUMBNAIL"))
                  progressTotal += 4;
               else if (tag.equals("SOURCEMEDIA"))
                  CatalogIO.progress.report(null, 1, 100);
               else if (tag.equals("IMPORTSOURCES"))
                  CatalogIO.progress.report(null, 2, 100);
               else if (tag.equals("THUMBNAILS"))
                  CatalogIO.progress.report(null, 3, 100);
               else if (tag.equals("CLIPS"))
                  CatalogIO.progress.report(null, 4, 100);
               else
                  ++progressTotal;
            }
         });

         progress.report(" ", 5, 100);
         // Adds a twentieth of the counted total as both a starting offset and a reserve for
         // finishing; e.g. a count of 1000 gives progressDone 50 and progressTotal 1100.
         progressDone = progressTotal/20;
         progressTotal += progressDone + progressDone;

         // The first parse consumed the stream, so the entry is opened again for the real pass.
         in.close();

         in = new BufferedInputStream(zip.getInputStream(entry));
         CatalogHandler handler = new CatalogHandler(catalog, zip);
         parser.parse(new InputSource(in), handler);
         in.close();
         zip.close();
         thumbnailIds = null;
         if (handler.errorCount() > 0)
         {
            Dialogs.error("Open catalog", handler.errorCount() +
               " error(s) were found while reading the " +
               "catalog! The first error is:\n" + handler.firstError() +
               "\n\nAny clips with errors have not been loaded so " +
               "please check the\ncatalog carefully and go back to the " +
               "original source if any data\nis missing. Details of the " +
               "errors are in the error log. ");
         }
      }
      else
      {
         // No zip here, so the CLIPS element loads no thumbnails and the error count is not shown.
         InputStream in = new FileInputStream(file);
         CatalogHandler handler = new CatalogHandler(catalog, null);
         parser.parse(new InputSource(in), handler);
         in.close();
      }
      // Cleared before afterLoad so later advanceProgress calls report nothing.
      CatalogIO.progress = null;
      catalog.afterLoad();
      
      if (thumbnailsLoaded < thumbnailTotal)
         Dialogs.warn("Open catalog",
            (thumbnailTotal - thumbnailsLoaded) +
            " thumbnail(s) are missing from the catalog\n" +
            "and need to be rebuilt.");
      System.out.println("Loaded " + file + ", " + catalog.clipCount() + " clips");
      return catalog;
   }


   /**
    * Visits every zip entry, adding 12 to progress for each, but restores only .jpg entries. The
    * thumbnail id comes from the entry comment that writeThumbnails stores, or else from
    * thumbnailIds by entry name.
    */
   private static void loadThumbnails(Catalog catalog, ZipFile zip)
      throws IOException
   {
      byte[] buffer = new byte[65536];
      Enumeration e = zip.entries();
         
      while (e.hasMoreElements())
      {
         CatalogIO.progress.report("Loading thumbnails", progressDone,
            progressTotal);
         progressDone += 12;
         ZipEntry ze = (ZipEntry) e.nextElement();
         if (!ze.getName().endsWith(".jpg")) continue;
         String name = ze.getName();
         String commentId = ze.getComment(),
            id = (String) thumbnailIds.get(name);
         if (commentId == null) 
         {
            commentId = id;
            System.out.println("Using thumbnail id " + id + " for " + name);
         }
         // Reads into the 64 KiB buffer until end of stream or until it is full; a full buffer
         // counts as too large, so a 65536-byte entry is skipped while a 65535-byte one is
         // restored.
         int chunk = 0;
         InputStream in = zip.getInputStream(ze);
         do
         {
            int count = in.read(buffer, chunk, buffer.length - chunk);
            if (count < 0) break;
            chunk += count;
         }
         while (chunk < buffer.length);
         if (chunk == buffer.length)
         {
            System.out.println("*** Entry '" + name + 
               "' is >64k bytes) ***");
         }
         else
         {
            // Copies just the bytes read, so restore gets an array of exact length.
            byte[] data = new byte[chunk];
            System.arraycopy(buffer, 0, data, 0, chunk);               
            if (Thumbnail.restore(catalog, commentId, data, name))
               ++thumbnailsLoaded;
         }
         in.close();
      }
   }
   

   /**
    * Lets other code advance the shared progress during a load; it is a no-op for reporting
    * outside one.
    */
   static void advanceProgress(int count)
   {
      progressDone += count;
      if (progress != null) 
         progress.report(null, progressDone, progressTotal);
   }
   
   
   /**
    * A missing checksum is accepted. Otherwise it must hold four comma-separated integers; fewer
    * tokens or a non-number throw a RuntimeException that the handler records. The value passes
    * when the low four bits of n[0] XOR n[2] equal 7 (e.g. 5 and 2), when n[3] is at most
    * checksumLimit, or when the clock is at most 4 past n[3].
    */
   static void checkChecksum(Catalog catalog, String catdvVersion, 
      String checksum)
   {
      if (checksum == null) return;
      System.out.println(checksum);
      StringTokenizer st = new StringTokenizer(checksum, ",");
      int[] n = new int[4];
      for (int i = 0; i < n.length; ++i)
         n[i] = Integer.parseInt(st.nextToken());
      byte type = (byte) ((n[0] ^ n[2]) & 0xF);
      int elapsed = squarebox.$0.Clock.instance().now() - n[3];
      boolean error = n[3] > checksumLimit && 
         elapsed > n.length && type != 7;
 
      if (!error) return;

      // Catalogs saved by versions before 2.5.7 are checked
      // against the catalog's own checksum fields instead

      if (catdvVersion != null)
      {
         // Plain string comparison, with any 2.5b version also taken as older.
         if (catdvVersion.compareTo("2.5.7") < 0 ||
            catdvVersion.startsWith("2.5b"))
         {
            // The type is recomputed from the catalog's own checksum fields, with the same test
            // for 7.
            n = catalog.checksumFields();
            type = (byte) ((n[0] ^ n[2]) & 0xF);
            if (type == 7) return;
         }
      }

      // It really is an error
      throw new RuntimeException("Checksum error");
   }
   
   
   /**
    * An existing file is kept until the new one is fully written beside it under a $ prefix; with
    * throwAway, or when no file exists yet, it is written in place. writeError is checked only
    * after the swap, so an item failure still replaces the file and then throws.
    */
   static void save(Catalog catalog, File file, boolean throwAway)
   {
      try
      {
         writeError = null;
         File alternate = null;
         if (file.exists()  && !throwAway)
         {
            // Create alternate
            alternate = new File(file.getParent(),
               "$" + file.getName());
         }
         else
            alternate = file;
         System.out.println("Writing " + alternate);
         // try-with-resources closes the stream even when writeZip fails.
         try (FileOutputStream out = new FileOutputStream(alternate))
         {
            writeZip(catalog, out);
         }
         // Sets the classic Mac file type and creator codes on the new file.
         MRJFileUtils.setFileTypeAndCreator(alternate,  
            Dialogs.FILE_TYPE, Dialogs.FILE_CREATOR);

         // replace the original with the new file,
         // keeping a backup if enabled
         if (alternate != file)
         {
            if (CatdvInfo.backupEnabled())
            {
               File backup = new File(file.getParent(),
                  "Backup of " + file.getName());
               // The old backup is deleted first because renameTo onto an existing file fails on
               // some platforms.
               boolean deleted = backup.delete();
               System.out.println("Delete " + backup + " " + deleted);
               boolean renamed = file.renameTo(backup);
               System.out.println("Rename " + file + " " + renamed);
               renamed = alternate.renameTo(file);
               System.out.println("Rename " + alternate + " " + renamed);
            }
            else
            {
               boolean deleted = file.delete();
               System.out.println("Delete " + file + " " + deleted);
               boolean renamed = alternate.renameTo(file);
               System.out.println("Rename " + alternate + " " + renamed);
            }
         }
      }
      
      catch (IOException exc)
      {
         exc.printStackTrace();
         throw new RuntimeException(exc.toString());
      }
      if (writeError != null) throw new RuntimeException(writeError);
   }
   
   
   /**
    * Builds the same archive in memory; an item failure throws here, so no partial bytes are
    * returned.
    */
   static byte[] toBytes(Catalog catalog)
   {
      try
      {
         writeError = null;
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         writeZip(catalog, out);
         if (writeError != null) throw new RuntimeException(writeError);
         return out.toByteArray();
      }
      
      catch (IOException exc)
      {
         exc.printStackTrace();
         throw new RuntimeException(exc.toString());
      }
   }
   
   
   /**
    * The XML is built completely in memory first, since a STORED zip entry needs its size and CRC
    * set before putNextEntry. A thumbnail failure is recorded, not thrown, so the zip is still
    * closed and remains a readable archive.
    */
   private static void writeZip(Catalog catalog, OutputStream out)
      throws IOException
   {
      ZipOutputStream zip = new ZipOutputStream(out);
      ByteArrayOutputStream bstream = new ByteArrayOutputStream();
      OutputStreamWriter writer;
      writer = new OutputStreamWriter(bstream, "UTF-8");
      writeXml(catalog, writer);
      writer.flush();
      byte[] bytes = bstream.toByteArray();
      ZipEntry ze = new ZipEntry("database.xml");
      ze.setMethod(ZipEntry.STORED);
      ze.setSize(bytes.length);
      CRC32 crc = new CRC32();
      crc.update(bytes, 0, bytes.length);
      ze.setCrc(crc.getValue());
      zip.putNextEntry(ze);
      zip.write(bytes, 0, bytes.length);
      zip.closeEntry();
      try
      {
         writeThumbnails(catalog, zip);
      }
      catch (Exception exc)
      {
         exc.printStackTrace();
         if (writeError == null) writeError = exc.toString();
      }
      zip.close();
   }
   

   /**
    * Sections are written in the order tapes, source media, import sources, thumbnails, clips,
    * sequences; the reader needs THUMBNAILS before CLIPS. A failing item is left out, only the
    * first failure is recorded, and writing goes on.
    */
   private static void writeXml(Catalog catalog, 
      OutputStreamWriter writer)
   {
      PrintWriter out = new PrintWriter(writer);
      Sequence sequence;
      Vector sequences = new Vector();
      String encoding = writer.getEncoding();
      // getEncoding gives the Java name UTF8, which is mapped to the name XML expects.
      if (encoding.equals("UTF8")) encoding = "UTF-8";
      
      out.println("<?xml version='1.0' encoding='" + encoding +
         "' standalone='yes'?>");
      out.println("<?xml-stylesheet type=\"text/xsl\" " +
         "href=\"http://www.vendor.example/xsl/stylesheet.xsl\"?>");
         
      out.println("<DATABASE VERSION=\"" + VERSION + "\" " +
         "CATDV=\"" + CatdvInfo.version() + "\" " +
         "CKSUM=" + Checksum.compute(catalog.checksumFields()) +">");
      out.println(catalog.toDbInfo());
      out.println(CatdvInfo.header());
      
      out.println("<TAPES>");
      Tape[] tapes = catalog.getTapes();
      int i, k;
      for (i = 0; i < tapes.length; i++) 
      {
         try
         {
            out.println(tapes[i].toXml());
         }
         catch (RuntimeException exc)
         {
            if (writeError == null)
            {
               exc.printStackTrace();
               writeError = exc.toString();
            }
         }
      }
      out.println("</TAPES>");
      
      out.println("<SOURCEMEDIA>");
      CatdvMedia[] media = catalog.getSourceMedia();
      for (i = 0; i < media.length; i++)
      {
         try
         {
            out.println(media[i].toElement());
         }
         catch (RuntimeException exc)
         {
            if (writeError == null)
            {
               exc.printStackTrace();
               writeError = exc.toString();
            }
         }
      }
      out.println("</SOURCEMEDIA>");
      
      out.println("<IMPORTSOURCES>");
      ImportSource[] importSources = catalog.getImportSources();
      for (i = 0; i < importSources.length; i++)
      {
         try
         {
            out.println(importSources[i].toXml());
         }
         catch (RuntimeException exc)
         {
            if (writeError == null)
            {
               exc.printStackTrace();
               writeError = exc.toString();
            }
         }
      }
      out.println("</IMPORTSOURCES>");

      out.println("<THUMBNAILS>");
      for (Enumeration e = catalog.getReferencedThumbnails();
            e.hasMoreElements();)
      {
         try
         {
            out.println(((Thumbnail) e.nextElement()).toElement());
         }
         catch (RuntimeException exc)
         {
            if (writeError == null)
            {
               exc.printStackTrace();
               writeError = exc.toString();
            }
         }
      }
      out.println("</THUMBNAILS>");
      
      out.println("<CLIPS>");
      
      CatalogItem item;
      // Sequences are held back from CLIPS and written in their own section after it.
      for (i = 0; i < catalog.clipCount(); i++)
      {
         try
         {
            item = catalog.clipAt(i);
            if (item instanceof Sequence) 
               sequences.addElement(item);
            else
               out.println(item.toXml());
         }
         catch (RuntimeException exc)
         {
            if (writeError == null)
            {
               exc.printStackTrace();
               writeError = exc.toString();
            }
         }
      }
      out.println("</CLIPS>");
      
      out.println("<SEQUENCES>");
      for (i = 0; i < sequences.size(); i++)
      {
         try
         {
            sequence = (Sequence) sequences.elementAt(i);            
            out.println(sequence.toXml().name() + ">");
            try
            {
               for (k = 0; k < sequence.clipCount(); k++)
                  out.println(sequence.clipAt(k).toXml());
            }
            finally
            {
               // Closes the element even when a usage fails, so later sequences still nest
               // correctly.
               out.println("</SEQUENCE>");
            }
         }
         catch (RuntimeException exc)
         {
            if (writeError == null)
            {
               exc.printStackTrace();
               writeError = exc.toString();
            }
         }
      }
      out.println("</SEQUENCES>");
      out.println("</DATABASE>"); 
   }
   

   /**
    * Each thumbnail becomes a STORED entry named by its sourceName, with its key as the entry
    * comment, which loadThumbnails reads back as the id. The first thumbnail with a given name
    * wins and later ones are skipped; a thumbnail with no JPEG data is only logged.
    */
   private static void writeThumbnails(Catalog catalog,
      ZipOutputStream zip)
      throws IOException
   {
      ThumbnailStore store = catalog.getThumbnails();
      Enumeration e = catalog.getReferencedThumbnails();
      Hashtable done = new Hashtable();
      
      while (e.hasMoreElements())
      {
         Thumbnail thumb = (Thumbnail) e.nextElement();
         String id = thumb.sourceName();
         if (done.get(id) != null)
         {
            System.out.println("** Not writing duplicate thumbnail " +
               id + " (" + thumb.key() + ") **");
            continue;
         }         
         byte[] data = store.getJpeg(thumb);
         if (data == null)
         {
            System.out.println("** Missing thumbnail data " +
               id + " (" + thumb.key() + ") **");
            continue;            
         }
         // Recorded only after data is found, so a later thumbnail with the same name can still be
         // written if this one had no data.
         done.put(id, thumb); 
         ZipEntry entry = new ZipEntry(id);
         entry.setComment(thumb.key());
         entry.setMethod(ZipEntry.STORED);
         entry.setSize(data.length);
         CRC32 crc = new CRC32();
         crc.update(data, 0, data.length);
         entry.setCrc(crc.getValue());
         zip.putNextEntry(entry);
         zip.write(data, 0, data.length);
         zip.closeEntry();
      }
   }
}
