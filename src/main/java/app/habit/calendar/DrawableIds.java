package app.habit.calendar;

/**
 * Drawable resource ids written as plain int literals. Each must equal the id the build generates
 * for the matching drawable. When resources are added or removed the generated ids can shift, and
 * a stale value makes RemoteViews load the wrong drawable. The fields are static but not final, so
 * they are not compile-time constants and can be reassigned at run time.
 */
public abstract class DrawableIds {
    public static int drawableIdA = 2131231102;
    public static int drawableIdB = 2131231103;
    public static int drawableIdC = 2131231104;
    public static int drawableIdD = 2131231105;
    public static int drawableIdE = 2131231106;
    public static int drawableIdF = 2131231109;
    public static int drawableIdG = 2131231110;
    public static int drawableIdH = 2131231111;
    public static int drawableIdI = 2131231112;
    public static int drawableIdJ = 2131231113;
    public static int drawableIdK = 2131231114;
    public static int drawableIdL = 2131231119;
    public static int drawableIdM = 2131231120;
    public static int drawableIdN = 2131231121;
    public static int drawableIdO = 2131231122;
    public static int drawableIdP = 2131231123;
    public static int drawableIdQ = 2131231124;
    public static int drawableIdR = 2131231125;
    public static int drawableIdS = 2131231126;

    public static int drawableIdSmallA = 2131230922;
    public static int drawableIdSmallB = 2131230923;
    public static int drawableIdSmallC = 2131230932;
    public static int drawableIdSmallD = 2131230935;
    public static int drawableIdSmallE = 2131230945;
    public static int drawableIdSmallF = 2131231080;
    public static int drawableIdSmallG = 2131231081;
    public static int drawableIdSmallH = 2131231082;
    public static int drawableIdSmallI = 2131231083;
    public static int drawableIdSmallJ = 2131231085;
    public static int drawableIdSmallK = 2131231086;
    public static int drawableIdSmallL = 2131231087;
    public static int drawableIdSmallM = 2131231088;
    public static int drawableIdSmallN = 2131231089;
    public static int drawableIdSmallO = 2131231090;
    public static int drawableIdSmallP = 2131231091;
    public static int drawableIdSmallQ = 2131231092;
    public static int drawableIdSmallR = 2131231093;
    public static int drawableIdSmallS = 2131231094;
    public static int drawableIdSmallT = 2131231095;
    public static int drawableIdSmallU = 2131231096;
    public static int drawableIdSmallV = 2131231097;
    public static int drawableIdSmallW = 2131231098;
    public static int drawableIdSmallX = 2131231099;
    public static int drawableIdSmallY = 2131231100;
    public static int drawableIdSmallZ = 2131231101;
}
