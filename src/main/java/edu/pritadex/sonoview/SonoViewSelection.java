package edu.pritadex.sonoview;

import edu.pritadex.commons.detection.SonoViewPick;
import edu.pritadex.commons.ui.TimeSelection;

/**
 * A time selection plus an optional pick. pick stays null until a caller assigns one.
 */
public final class SonoViewSelection extends TimeSelection
{
    public SonoViewPick pick = null;
    
    public SonoViewSelection(long p_QuadraticStart, long p_start, long p_end, long p_wp_time, long p_tmctime)
    {
        super(p_QuadraticStart, p_start, p_end, p_wp_time, p_tmctime);
    }
}
