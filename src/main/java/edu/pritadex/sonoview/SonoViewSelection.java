/*
 * Adds an optional pick, null by default, to a time selection; all five values go unchanged to the
 * TimeSelection constructor.
 */
package edu.pritadex.sonoview;

import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.ui.TimeSelection;

public final class SonoViewSelection extends TimeSelection
{
    public SonoViewPick pick = null;
    
    public SonoViewSelection(long p_start, long p_duration, long p_lower, long p_upper, long p_step)
    {
        super(p_start, p_duration, p_lower, p_upper, p_step);
    }
}
