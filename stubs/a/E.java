// Stand-in for androidx.activity.SystemBarStyle built by SystemBarStyle.auto(lightScrim, darkScrim,
// detectDarkMode) (shrunk name a.E). From API 29 on an auto style keeps its bar transparent and lets
// the system enforce contrast; the scrims only served older releases.
package a;

public final class E {
    public final int lightScrim;
    public final int darkScrim;
    public final F1.l_2 detectDarkMode;

    public E(int lightScrim, int darkScrim, F1.l_2 detectDarkMode) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
        this.detectDarkMode = detectDarkMode;
    }
}
