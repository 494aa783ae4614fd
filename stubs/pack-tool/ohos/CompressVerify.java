// Stand-in for the OpenHarmony packing tool (app_packing_tool), which the server loads by reflection: see README.
package ohos;

import java.io.File;

public class CompressVerify {

    public static boolean commandVerify(Utility utility) {
        return utility.mode != null && utility.outPath != null && !utility.inputPaths.isEmpty()
                && utility.inputPaths.stream().allMatch(path -> new File(path).exists());
    }
}
