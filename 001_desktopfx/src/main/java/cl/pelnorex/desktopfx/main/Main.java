/*
 * Program entry point that hands the command-line arguments straight to DesktopApp.main.
 */
package cl.pelnorex.desktopfx.main;

import cl.pelnorex.desktopfx.app.DesktopApp;

public final class Main {

  public static void main(String[] args) {
    DesktopApp.main(args);
  }

}
