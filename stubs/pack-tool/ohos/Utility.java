// Stand-in for the OpenHarmony packing tool (app_packing_tool), which the server loads by reflection: see README.
// Holds the options of one pack command.
package ohos;

import java.util.ArrayList;
import java.util.List;

public class Utility {
    String mode;
    String outPath;
    String forceRewrite = "false";
    boolean generateBuildHash;
    final List<String> inputPaths = new ArrayList<>();

    public boolean getGenerateBuildHash() {
        return generateBuildHash;
    }

    public void setForceRewrite(String forceRewrite) {
        this.forceRewrite = forceRewrite;
    }
}
