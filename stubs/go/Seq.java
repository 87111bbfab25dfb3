// Stand-in for gomobile's go.Seq, part of the sing-box Go-mobile library: no registry serves it.
package go;

import android.content.Context;

public final class Seq {
  private static Context c_Context;

  private Seq() {
  }

  public static void setContext(Context context) {
    c_Context = context;
  }
}
