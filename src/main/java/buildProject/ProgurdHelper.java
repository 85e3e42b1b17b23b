/*
 * Standalone entry point that runs an external jar against its XML config through MTUtils.execCmd,
 * using fixed absolute paths.
 */
package buildProject;

import com.test.rebuilttool.utils.MTUtils;

class ProgurdHelper {


    public static void main(String[] args) {

        String cmd = "java -jar /Users/devuser/Desktop/work/XScanner/Allatori-7.1-Demo/Allatori-7.8-Demo/lib/allatori.jar /Users/devuser/Desktop/work/XScanner/Allatori-7.1-Demo/Allatori-7.8-Demo/tutorial/step01/files/config.xml";
        MTUtils.execCmd(cmd);

    }
}
