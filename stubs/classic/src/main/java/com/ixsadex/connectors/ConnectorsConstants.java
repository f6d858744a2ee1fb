// Stands in for the classic connectors host: its folders.
package com.ixsadex.connectors;

import java.io.File;

public final class ConnectorsConstants {

  /**
   * Where connectors keep their data between runs: the system property connectors.data.dir, else
   * data/connectors under var.dir.
   */
  public static final String CONNECTORS_DATA_DIR = System.getProperty("connectors.data.dir",
      System.getProperty("var.dir") + File.separator + "data" + File.separator + "connectors");

  private ConnectorsConstants() {
  }
}
