// Stand-in for the OpenHarmony packing tool (app_packing_tool), which the server loads by reflection: see README.
// Takes "--option value" pairs; any option ending in "-path" other than --out-path names an input to pack.
package ohos;

public class CommandParser {

    public static boolean commandParser(Utility utility, String[] args) {
        if (args.length % 2 != 0) {
            return false;
        }
        for (int i = 0; i < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--mode" -> utility.mode = value;
                case "--out-path" -> utility.outPath = value;
                case "--force" -> utility.setForceRewrite(value);
                case "--generate-build-hash" -> utility.generateBuildHash = Boolean.parseBoolean(value);
                default -> {
                    if (!args[i].startsWith("--") || !args[i].endsWith("-path")) {
                        return false;
                    }
                    utility.inputPaths.add(value);
                }
            }
        }
        return true;
    }
}
