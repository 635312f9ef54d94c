package jp.gr.java_conf.asatech.android.sudokunextfree;

/**
 * Wrapper class that exposes the Manifest constants.
 */
public final class Manifest {
  /**
   * Permissions declared by this app.
   */
  public static final class permission {
    /**
     * Permission name built on the app's package.
     */
    public static final String C2D_MESSAGE = "jp.gr.java_conf.asatech.android.sudokunextfree.permission.C2D_MESSAGE";
  }
}
