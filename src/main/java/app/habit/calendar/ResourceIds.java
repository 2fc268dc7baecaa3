package app.habit.calendar;

/**
 * Android resource ids for widget layouts. The two factories inflate only layoutWeekItem and
 * layoutTaskItem. Each number must match the app's generated resource table, or RemoteViews
 * inflates another layout or fails to find one.
 */
public abstract class ResourceIds {
    public static int layoutWeekItem = 2131493022;
    public static int layoutTaskItem = 2131492937;
    public static int layout_7f0c00a1 = 2131493025;
    public static int layout_7f0c00a2 = 2131493026;
    public static int layout_7f0c001c = 2131492892;
    public static int layout_7f0c001d = 2131492893;
    public static int layout_7f0c001e = 2131492894;
    public static int layout_7f0c001f = 2131492895;
    public static int layout_7f0c0020 = 2131492896;
    public static int layout_7f0c0023 = 2131492899;
    public static int layout_7f0c0024 = 2131492900;
    public static int layout_7f0c0027 = 2131492903;
    public static int layout_7f0c0028 = 2131492904;
    public static int layout_7f0c0029 = 2131492905;
    public static int layout_7f0c003a = 2131492922;
    public static int layout_7f0c003b = 2131492923;
    public static int layout_7f0c003c = 2131492924;
    public static int layout_7f0c003f = 2131492927;
    public static int layout_7f0c0040 = 2131492928;
    public static int layout_7f0c0041 = 2131492929;
    public static int layout_7f0c0042 = 2131492930;
    public static int layout_7f0c0043 = 2131492931;
    public static int layout_7f0c0045 = 2131492933;
    public static int layout_7f0c0046 = 2131492934;
    public static int layout_7f0c004a = 2131492938;
    public static int layout_7f0c009d = 2131493021;
    public static int layout_7f0c009f = 2131493023;
    public static int layout_7f0c00a0 = 2131493024;
}
