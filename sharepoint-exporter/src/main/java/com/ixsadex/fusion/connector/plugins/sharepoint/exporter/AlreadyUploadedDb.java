/*
 * Command-line tool that reads the file named by -urlFile and hashes each trimmed line to a long
 * with UUID5Generator.toLongUUID5. It bulk-loads the hashes into the "urls" tree map of
 * already-uploaded.mapdb in the working directory. main fills urlFile before run uses it.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import java.io.File;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

public class AlreadyUploadedDb {
  @Option(name = "-urlFile")
  private String urlFile;

  public static void main(String[] args) throws Exception {
    AlreadyUploadedDb app = new AlreadyUploadedDb();
    CmdLineParser parser = new CmdLineParser(app);
    parser.parseArgument(args);
    app.run();
  }

  public void run() throws Exception {
    DBMaker.Maker maker = DBMaker
            .fileDB(new File("already-uploaded.mapdb"));
    DB     db    = maker.closeOnJvmShutdown().make();
    DB.TreeMapSink<Long, Boolean> urlSink = db.treeMap("urls", Serializer.LONG, Serializer.BOOLEAN).createFromSink();

    LineIterator lineIterator = FileUtils.lineIterator(new File(urlFile));
    // The TreeMap sorts the keys and merges duplicate hashes, so the sink receives ascending keys
    // with no repeats.
    SortedMap<Long, Boolean>      map1        = new TreeMap<>();

    try {
    while(lineIterator.hasNext()){
      String nextLine = lineIterator.nextLine();
      // Drops the first 10 and the last 2 characters, so a 30-character line keeps characters 10
      // to 27. A line shorter than 12 characters throws StringIndexOutOfBoundsException.
      nextLine = nextLine.substring(10, nextLine.length() - 2);

      map1.put(UUID5Generator.toLongUUID5(nextLine), Boolean.TRUE);
    }
    } finally {
      lineIterator.close();
    }

    urlSink.putAll(map1);
    // create() builds the map from the sink and must run before commit writes it to the file.
    urlSink.create();

    db.commit();
  }
}
