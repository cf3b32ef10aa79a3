/*
 * Turns 'ifconfig' text into a map from interface name to MAC address; lookupMac reads the map
 * that IfConfigMacs builds once from this parse. The parser remembers the latest header line and
 * files each colon-separated MAC under it.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Parses 'ifconfig' command output to lookup MAC addresses.
 */
public class IfConfigParser {

  static final Logger logger = LoggerFactory.getInstance();

  public static String lookupMac(String interfaceName) {
    return IfConfigMacs.getMac(interfaceName);
  }

  /**
   * Returns null for null input or when parsing throws, logging the exception.
   */
  public static Map parseIfConfig(String ifconfig) {
    if (ifconfig == null) {
      return null;
    }
    try {
      return parseAdapters(ifconfig);
    } catch (Exception e) {
      logger.error(e);
      return null;
    }
  }

  private static Map parseAdapters(String ipconfig) throws Exception {
    Map map = new HashMap();

    // sample output:
    // en1: flags=8963<UP,BROADCAST,SMART,RUNNING,PROMISC,SIMPLEX,MULTICAST> mtu 1500
    // ether 00:00:5e:00:53:01
    // media: autoselect (<unknown type>)
    // status: inactive
    // lo0: flags=8049<UP,LOOPBACK,RUNNING,MULTICAST> mtu 16384
    // inet 127.0.0.1 netmask 0xff000000

    BufferedReader reader = new BufferedReader(new StringReader(ipconfig));
    // Only a line starting with a letter or digit is a header; for "en1: flags=..." group 1 is
    // "en1", stopping at the colon, while indented lines keep the current name.
    Pattern adaptorPattern = Pattern.compile("(\\p{Alnum}+).*");
    Pattern macPattern = Pattern.compile("((\\p{XDigit}\\p{XDigit}\\:){5}\\p{XDigit}\\p{XDigit})");

    String adaptor = null;
    String mac;
    String line;
    while ((line = reader.readLine()) != null) {
      Matcher adaptorMatcher = adaptorPattern.matcher(line);
      if (adaptorMatcher.matches()) {
        adaptor = adaptorMatcher.group(1);
        logger.trace("New adaptor: " + adaptor);
      }

      Matcher macMatcher = macPattern.matcher(line);
      // A MAC seen before any header goes under a null key; a later MAC for the same interface
      // overwrites the earlier one.
      if (macMatcher.find()) {
        mac = macMatcher.group(0);
        logger.trace("MAC " + mac);
        map.put(adaptor, mac);
      }
    }
    return map;
  }
}
