package app.cysario;

import java.io.File;

public abstract class RootDir {
    /**
     * Non-final, so any code can point it elsewhere.
     */
    public static File root = new File("/");
}
