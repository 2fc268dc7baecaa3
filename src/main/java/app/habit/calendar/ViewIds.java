package app.habit.calendar;

/**
 * View ids used with RemoteViews, written as int literals rather than read from the generated R
 * class. Each value must match the id the build assigns to that view in the widget layouts. If
 * layouts change, regenerated ids can move, and a stale literal then targets another view or none
 * at all. Because the fields are static and not final, they are not compile-time constants: they
 * cannot appear as switch case labels, and any code can reassign them.
 */
public abstract class ViewIds {
    /**
     * Values within each group ascend but skip numbers, so an id cannot be derived from its
     * neighbour by adding one.
     */
    public static int viewIdA0 = 2131296630;
    public static int viewIdB0 = 2131296631;
    public static int viewIdC0 = 2131296632;
    public static int viewIdD0 = 2131296633;
    public static int viewIdE0 = 2131296634;
    public static int viewIdF0 = 2131296636;
    public static int viewIdG0 = 2131296665;
    public static int viewIdH0 = 2131296666;
    public static int viewIdI0 = 2131296675;
    public static int viewIdJ0 = 2131296677;
    public static int viewIdK0 = 2131296678;
    public static int viewIdL0 = 2131296679;
    public static int viewIdM0 = 2131296680;
    public static int viewIdN0 = 2131296681;
    public static int viewIdO0 = 2131296683;
    public static int viewIdP0 = 2131296684;
    public static int viewIdQ0 = 2131296685;
    public static int viewIdR0 = 2131296713;
    public static int viewIdS0 = 2131296755;
    public static int viewIdT0 = 2131296756;
    public static int viewIdU0 = 2131296773;
    public static int viewIdV0 = 2131296774;
    public static int viewIdW0 = 2131296775;
    public static int viewIdX0 = 2131296776;
    public static int viewIdY0 = 2131296777;
    public static int viewIdZ0 = 2131296778;

    public static int viewIdA = 2131296418;
    public static int viewIdB = 2131296427;
    public static int viewIdC = 2131296440;
    public static int viewIdD = 2131296442;
    public static int viewIdE = 2131296443;
    public static int viewIdF = 2131296444;
    public static int viewIdG = 2131296445;
    public static int viewIdH = 2131296446;
    public static int viewIdI = 2131296458;
    public static int viewIdJ = 2131296459;
    public static int viewIdK = 2131296460;
    public static int viewIdL = 2131296461;
    public static int viewIdM = 2131296466;
    public static int viewIdN = 2131296468;
    public static int viewIdO = 2131296470;
    public static int viewIdP = 2131296471;
    public static int viewIdQ = 2131296472;
    public static int viewIdR = 2131296473;
    public static int viewIdS = 2131296474;
    public static int viewIdT = 2131296475;
    public static int viewIdU = 2131296476;
    public static int viewIdV = 2131296477;
    public static int viewIdW = 2131296478;
    public static int viewIdX = 2131296479;
    public static int viewIdY = 2131296480;
    public static int viewIdZ = 2131296500;

    public static int viewIdSmallA0 = 2131296509;
    public static int viewIdSmallB0 = 2131296520;
    public static int viewIdSmallC0 = 2131296521;
    public static int viewIdSmallD0 = 2131296522;
    public static int viewIdSmallE0 = 2131296534;
    public static int viewIdSmallF0 = 2131296535;
    public static int viewIdSmallG0 = 2131296555;
    public static int viewIdSmallH0 = 2131296559;
    public static int viewIdSmallI0 = 2131296560;
    public static int viewIdSmallJ0 = 2131296564;
    public static int viewIdSmallK0 = 2131296576;
    public static int viewIdSmallL0 = 2131296578;
    public static int viewIdSmallM0 = 2131296579;
    public static int viewIdSmallN0 = 2131296580;
    public static int viewIdSmallO0 = 2131296581;
    public static int viewIdSmallP0 = 2131296582;
    public static int viewIdSmallQ0 = 2131296583;
    public static int viewIdSmallR0 = 2131296584;
    public static int viewIdSmallS0 = 2131296585;
    public static int viewIdSmallT0 = 2131296586;
    public static int viewIdSmallU0 = 2131296587;
    public static int viewIdSmallV0 = 2131296588;
    public static int viewIdSmallW0 = 2131296607;
    public static int viewIdSmallX0 = 2131296608;
    public static int viewIdSmallY0 = 2131296613;
    public static int viewIdSmallZ0 = 2131296624;

    public static int viewIdSmallA = 2131296355;
    public static int viewIdSmallB = 2131296371;
    public static int viewIdSmallC = 2131296380;
    public static int viewIdSmallD = 2131296385;
    public static int viewIdSmallE = 2131296386;
    public static int viewIdSmallF = 2131296387;
    public static int viewIdSmallG = 2131296388;
    public static int viewIdSmallH = 2131296389;
    public static int viewIdSmallI = 2131296390;
    public static int viewIdSmallJ = 2131296391;
    public static int viewIdSmallK = 2131296392;
    public static int viewIdSmallL = 2131296393;
    public static int viewIdSmallM = 2131296396;
    // Day number text view of a calendar day cell
    public static int dayCellViewSmall = 2131296399;
    public static int viewIdSmallO = 2131296400;
    // Weekday label text view of a header cell
    public static int viewIdSmallP = 2131296401;
    public static int viewIdSmallQ = 2131296402;
    public static int viewIdSmallR = 2131296403;
    public static int viewIdSmallS = 2131296410;
    public static int viewIdSmallT = 2131296411;
    public static int viewIdSmallU = 2131296412;
    public static int viewIdSmallV = 2131296413;
    public static int viewIdSmallW = 2131296414;
    public static int viewIdSmallX = 2131296415;
    public static int viewIdSmallY = 2131296416;
    public static int viewIdSmallZ = 2131296417;

    public static int viewIdSmallA1 = 2131296785;
    public static int viewIdSmallB1 = 2131296786;
    public static int viewIdSmallC1 = 2131296788;
    public static int viewIdSmallD1 = 2131296789;
    public static int viewIdSmallE1 = 2131296790;
    public static int viewIdSmallF1 = 2131296793;
    public static int viewIdSmallG1 = 2131296794;
    public static int viewIdSmallH1 = 2131296795;
    public static int viewIdSmallI1 = 2131296796;
    public static int viewIdSmallJ1 = 2131296797;
    public static int viewIdSmallK1 = 2131296801;
    public static int viewIdSmallL1 = 2131296819;
    public static int viewIdSmallM1 = 2131296831;
    public static int viewIdSmallN1 = 2131296843;
    public static int viewIdSmallO1 = 2131296868;
    public static int viewIdSmallP1 = 2131296869;
    public static int viewIdSmallQ1 = 2131296879;
    public static int viewIdSmallR1 = 2131296880;
    public static int viewIdSmallS1 = 2131296898;
    public static int viewIdSmallT1 = 2131296899;
    public static int viewIdSmallU1 = 2131296900;
    public static int viewIdSmallV1 = 2131296902;
    public static int viewIdSmallW1 = 2131296903;
    public static int viewIdSmallX1 = 2131296908;
    public static int viewIdSmallY1 = 2131296909;
    public static int viewIdSmallZ1 = 2131296910;

    public static int viewIdA1 = 2131296911;
    public static int viewIdB1 = 2131296950;
    public static int viewIdC1 = 2131296955;
    public static int viewIdD1 = 2131296956;
    public static int viewIdE1 = 2131296957;
    public static int viewIdF1 = 2131296958;
    public static int viewIdG1 = 2131296959;
    public static int viewIdH1 = 2131296960;
    public static int viewIdI1 = 2131296961;
    public static int viewIdJ1 = 2131296963;
    public static int viewIdK1 = 2131296964;
    public static int viewIdL1 = 2131296979;
    public static int viewIdM1 = 2131297000;
    public static int viewIdN1 = 2131297001;
    public static int viewIdO1 = 2131297005;
    public static int viewIdP1 = 2131297006;
    public static int viewIdQ1 = 2131297008;
    public static int viewIdR1 = 2131297017;
}
