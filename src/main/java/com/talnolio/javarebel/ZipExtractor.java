/*
 * Walks a zip with JarWalker, handing each entry to one of three handlers. extract fills a fresh
 * LinkedHashMap through TimestampRecordingHandler, and extractInto passes the caller's map to
 * ChangedFileExtractor. extractWithMap fills a fresh map through TimestampComparingExtractor
 * together with the given one. Returned maps keep insertion order, and extractInto is the one
 * entry point that logs nothing.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZipExtractor
{
  public static Map extract(File zip, File dir)
  {
    if (RebelLog.isEnabled()) {
      RebelLog.log("Extracting '" + zip + "' to directory '" + dir + "'...");
    }
    
    LinkedHashMap records = new LinkedHashMap();
    JarWalker.walk(zip, new TimestampRecordingHandler(records, dir));
    
    return records;
  }
  
  public static void extractInto(File zip, Map records, File dir) {
    JarWalker.walk(zip, new ChangedFileExtractor(records, dir));
  }
  
  public static Map extractWithMap(File zip, Map records, File dir) {
    if (RebelLog.isEnabled()) {
      RebelLog.log("Extracting '" + zip + "' to directroy '" + dir + "'...");
    }
    
    LinkedHashMap updatedRecords = new LinkedHashMap();
    JarWalker.walk(zip, new TimestampComparingExtractor(updatedRecords, records, dir));
    
    return updatedRecords;
  }
}
