package gr.com.selmetix.broadbandcontrol;

public final class Manifest {
    /**
     * The name is the package name followed by ".permission.C2D_MESSAGE".
     */
    public static final class permission {
        /**
         * Permission for receiving push messages.
         */
        public static final String C2D_MESSAGE="gr.com.selmetix.broadbandcontrol.permission.C2D_MESSAGE";
    }
}
