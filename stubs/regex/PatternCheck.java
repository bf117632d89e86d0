// Adapter: the invented name regex.PatternCheck for kotlin.text.Regex, handing on to it;
// pattern is the Regex's java.util.regex.Pattern (toPattern()).
package regex;

import java.util.regex.Pattern;

import kotlin.text.Regex;

public final class PatternCheck {
    public final Pattern pattern;

    public PatternCheck(String pattern) { this.pattern = new Regex(pattern).toPattern(); }
}
