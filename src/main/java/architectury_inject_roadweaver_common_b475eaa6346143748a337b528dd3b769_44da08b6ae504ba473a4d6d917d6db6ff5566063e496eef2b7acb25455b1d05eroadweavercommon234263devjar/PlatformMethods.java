/*
 * Reports the current platform target, which is always the fixed string "fabric".
 */
package architectury_inject_roadweaver_common_b475eaa6346143748a337b528dd3b769_44da08b6ae504ba473a4d6d917d6db6ff5566063e496eef2b7acb25455b1d05eroadweavercommon234263devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
