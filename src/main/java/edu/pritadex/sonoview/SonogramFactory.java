/*
 * Builds sonogram images for seismic traces, either for one trace id or for a station group whose
 * north, west, east, center and four auxiliary positions are described by an SNS object.
 * SonogramProvider, handed out by createProvider, first tries to render from cached spectra
 * reached through its Sonogram settings object; otherwise it loads traces through the suite's
 * TraceProvider and computes the sonograms from them. For a station group, getSonogramTraces
 * selects the active and available trace ids, loadTraces fetches them at the global sample rate,
 * and assembleTraces maps them into four slots, filling absent positions by copying, averaging or
 * blending. Slot order throughout is 0 north, 1 west, 2 east, 3 center. adjustSelectionLength
 * separately steps the main view's selection length along the configured resampling scale.
 */
package edu.pritadex.sonoview;

import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.model.Site;
import edu.pritadex.commons.model.Trace;
import edu.pritadex.commons.model.SeismicTrace;
import edu.pritadex.commons.model.TraceData;
import edu.pritadex.commons.resamplingmodes.ResamplingModes;
import edu.pritadex.commons.resamplingmodes.ResamplingScale;
import edu.pritadex.commons.suite.EventFileManager;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.suite.TraceProvider;
import edu.pritadex.commons.ui.Selection;
import edu.pritadex.commons.ui.sonogram.SonogramImpl;
import edu.pritadex.commons.ui.sonogram.SonogramResult;
import edu.pritadex.commons.ui.sonogram.StationSonogram;
import edu.pritadex.commons.ui.sonogram.StationSonogramImpl;
import edu.pritadex.commons.util.Log;
import edu.pritadex.commons.util.SpectrumUtils;
import edu.pritadex.commons.util.TimeFormatter;
import edu.pritadex.sonoview.display.TraceFactory;
import edu.pritadex.sonoview.cache.TraceSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Holds one eagerly created instance plus static helpers. The instance carries only the enabled
 * flag, while all sonogram work runs through the static methods and the nested provider.
 */
public class SonogramFactory
{

    /**
     * Created in the static initializer when the class loads, so getInstance returns the same
     * non-null object on every call.
     */
    private static final SonogramFactory instance;
    /**
     * Read by SonogramProvider.createStationSonogram through SonoViewManager. It starts false and
     * is changed only by code outside this class.
     */
    boolean enabled = false;

    static
    {
        instance = new SonogramFactory();
    }

    public static final SonogramFactory getInstance()
    {
        return instance;
    }

    /**
     * Each call returns a new provider with its own Sonogram settings object, separate from the
     * shared instance.
     */
    public static final TraceFactory createProvider()
    {
        return new SonogramProvider();
    }

    /**
     * Asks the trace provider about a one-element array holding traceId and returns the single
     * flag it reports. Callers use it to leave out ids that cannot be loaded before they build a
     * request.
     */
    public static final boolean isTraceAvailable(String traceId)
    {
        return SuiteManager.INSTANCE.getTraceProvider().checkAvailable(new String[] {
            traceId
        })[0];
    }

    /**
     * Arranges the loaded traces into the four sonogram slots (north, west, east, center),
     * filling missing positions according to each site's configured substitute.
     */
    private static Trace[] assembleTraces(Trace traces[], SNS eq, boolean hasWest, boolean hasNorth, boolean hasCenter, boolean hasEast, boolean hasCenterEW,
            boolean hasCenterNS, boolean hasAux1, boolean hasAux2, boolean hasAux3, boolean hasAux4)
    {
        // Slots for the center site's horizontal traces: 0 holds EW and 1 holds NS. They start as
        // blank Trace objects, and a slot keeps that blank object when its id is not among the
        // loaded traces.
        Trace center_ns_ew[] = new Trace[2];
        for (int i = 0; i < center_ns_ew.length; i++)
        {
            center_ns_ew[i] = new Trace();
        }

        // mainCount counts the main positions whose vertical trace was requested. When it is below
        // 4 and no aux trace is present, the substitution branch runs.
        int mainCount = 0;
        if (hasWest)
        {
            mainCount++;
        }
        if (hasNorth)
        {
            mainCount++;
        }
        if (hasCenter)
        {
            mainCount++;
        }
        if (hasEast)
        {
            mainCount++;
        }
        // Result slots: 0 north, 1 west, 2 east, 3 center. Each starts as a blank Trace and is
        // replaced by a copy when a matching id arrives.
        Trace _4_component[] = new Trace[4];
        for (int i = 0; i < _4_component.length; i++)
        {
            _4_component[i] = new Trace();
        }

        // auxCount only chooses between the substitution branch and the blend branch. A single aux
        // trace is enough to select blending.
        int auxCount = 0;
        if (hasAux1)
        {
            auxCount++;
        }
        if (hasAux2)
        {
            auxCount++;
        }
        if (hasAux3)
        {
            auxCount++;
        }
        if (hasAux4)
        {
            auxCount++;
        }
        Trace aux[] = new Trace[4];
        for (int i = 0; i < aux.length; i++)
        {
            aux[i] = new Trace();
        }

        // Collects the main traces in the order they appear in the input array. The MEAN
        // substitution averages over exactly this list.
        ArrayList loadedMainTraces = new ArrayList();
        try
        {
            // Each loaded trace lands in at most one slot, because the first matching branch wins;
            // a trace whose id matches no branch is dropped. Copies are stored rather than the
            // input objects.
            for (int i = 0; i < traces.length; i++)
            {
                // Main and aux positions are matched on their site's Z id, and the center's
                // horizontals on its EW and NS ids. Each has-flag is tested first, so a site's
                // getter runs only when that trace was requested.
                if (hasWest && traces[i].getTraceId().equals(eq.getWest().getTraceZ()))
                {
                    _4_component[1] = traces[i].copy();
                    loadedMainTraces.add(_4_component[1]);
                } else
                if (hasNorth && traces[i].getTraceId().equals(eq.getNorth().getTraceZ()))
                {
                    _4_component[0] = traces[i].copy();
                    loadedMainTraces.add(_4_component[0]);
                } else
                if (hasCenter && traces[i].getTraceId().equals(eq.getCenter().getTraceZ()))
                {
                    _4_component[3] = traces[i].copy();
                    loadedMainTraces.add(_4_component[3]);
                } else
                if (hasEast && traces[i].getTraceId().equals(eq.getEast().getTraceZ()))
                {
                    _4_component[2] = traces[i].copy();
                    loadedMainTraces.add(_4_component[2]);
                } else
                if (hasCenterEW && traces[i].getTraceId().equals(eq.getCenter().getTraceEW()))
                {
                    center_ns_ew[0] = traces[i].copy();
                } else
                if (hasCenterNS && traces[i].getTraceId().equals(eq.getCenter().getTraceNS()))
                {
                    center_ns_ew[1] = traces[i].copy();
                } else
                if (hasAux1 && traces[i].getTraceId().equals(eq.getAux1().getTraceZ()))
                {
                    aux[0] = traces[i].copy();
                } else
                if (hasAux2 && traces[i].getTraceId().equals(eq.getAux2().getTraceZ()))
                {
                    aux[1] = traces[i].copy();
                } else
                if (hasAux3 && traces[i].getTraceId().equals(eq.getAux3().getTraceZ()))
                {
                    aux[2] = traces[i].copy();
                } else
                if (hasAux4 && traces[i].getTraceId().equals(eq.getAux4().getTraceZ()))
                {
                    aux[3] = traces[i].copy();
                }
            }

            // Substitution runs only when some main position is missing and no aux trace is
            // present. Every other case goes to the blend branch at the end.
            if (mainCount < 4 && auxCount == 0)
            {
                boolean missingWest = false;
                boolean missingNorth = false;
                boolean missingCenter = false;
                boolean missingEast = false;
                // Template for EMPTY substitutes. It is a copy of the first loaded main trace,
                // searched in the order center, west, east, north, so it keeps that trace's
                // metadata. Its data is then replaced with zeros of the same length.
                Trace empty = new Trace();
                if (hasCenter)
                {
                    empty = _4_component[3].copy();
                } else
                if (hasWest)
                {
                    empty = _4_component[1].copy();
                } else
                if (hasEast)
                {
                    empty = _4_component[2].copy();
                } else
                if (hasNorth)
                {
                    empty = _4_component[0].copy();
                }
                empty.label = "EMPTY";
                empty.setData(new float[empty.getData().length]);
                // Each absent position is first filled from its site's active label. The steps run
                // west, north, center, east, so a later step can copy a slot that an earlier step
                // already filled: north set to WEST after west became EMPTY copies the zero trace.
                // The missing flag is set only when the site itself is null. A configured site
                // whose label matches no branch keeps its blank slot and still counts as present.
                if (!hasWest)
                {
                    if (eq.getWest() == null)
                    {
                        missingWest = true;
                    } else
                    if (eq.getWest().getTraceActive().equals(Site.SiteLabel.EMPTY))
                    {
                        _4_component[1] = empty;
                    } else
                    if (eq.getWest().getTraceActive().equals(Site.SiteLabel.NORTH))
                    {
                        _4_component[1] = _4_component[0].copy();
                    } else
                    if (eq.getWest().getTraceActive().equals(Site.SiteLabel.CENTER))
                    {
                        _4_component[1] = _4_component[3].copy();
                    } else
                    if (eq.getWest().getTraceActive().equals(Site.SiteLabel.EAST))
                    {
                        _4_component[1] = _4_component[2].copy();
                    } else
                    if (eq.getWest().getTraceActive().equals(Site.SiteLabel.MEAN))
                    {
                        // MEAN takes the per-sample average of every loaded main trace.
                        // averageTraces needs a non-empty list.
                        _4_component[1] = averageTraces(loadedMainTraces);
                    }
                }
                if (!hasNorth)
                {
                    if (eq.getNorth() == null)
                    {
                        missingNorth = true;
                    } else
                    if (eq.getNorth().getTraceActive().equals(Site.SiteLabel.EMPTY))
                    {
                        _4_component[0] = empty;
                    } else
                    if (eq.getNorth().getTraceActive().equals(Site.SiteLabel.WEST))
                    {
                        _4_component[0] = _4_component[1].copy();
                    } else
                    if (eq.getNorth().getTraceActive().equals(Site.SiteLabel.CENTER))
                    {
                        _4_component[0] = _4_component[3].copy();
                    } else
                    if (eq.getNorth().getTraceActive().equals(Site.SiteLabel.EAST))
                    {
                        _4_component[0] = _4_component[2].copy();
                    } else
                    if (eq.getNorth().getTraceActive().equals(Site.SiteLabel.MEAN))
                    {
                        _4_component[0] = averageTraces(loadedMainTraces);
                    }
                }
                if (!hasCenter)
                {
                    if (eq.getCenter() == null)
                    {
                        missingCenter = true;
                    } else
                    if (eq.getCenter().getTraceActive().equals(Site.SiteLabel.EMPTY))
                    {
                        _4_component[3] = empty;
                    } else
                    if (eq.getCenter().getTraceActive().equals(Site.SiteLabel.NORTH))
                    {
                        _4_component[3] = _4_component[0].copy();
                    } else
                    if (eq.getCenter().getTraceActive().equals(Site.SiteLabel.WEST))
                    {
                        _4_component[3] = _4_component[1].copy();
                    } else
                    if (eq.getCenter().getTraceActive().equals(Site.SiteLabel.EAST))
                    {
                        _4_component[3] = _4_component[2].copy();
                    } else
                    if (eq.getCenter().getTraceActive().equals(Site.SiteLabel.MEAN))
                    {
                        _4_component[3] = averageTraces(loadedMainTraces);
                    }
                }
                if (!hasEast)
                {
                    if (eq.getEast() == null)
                    {
                        missingEast = true;
                    } else
                    if (eq.getEast().getTraceActive().equals(Site.SiteLabel.EMPTY))
                    {
                        _4_component[2] = empty;
                    } else
                    if (eq.getEast().getTraceActive().equals(Site.SiteLabel.NORTH))
                    {
                        _4_component[2] = _4_component[0].copy();
                    } else
                    if (eq.getEast().getTraceActive().equals(Site.SiteLabel.CENTER))
                    {
                        _4_component[2] = _4_component[3].copy();
                    } else
                    if (eq.getEast().getTraceActive().equals(Site.SiteLabel.WEST))
                    {
                        _4_component[2] = _4_component[1].copy();
                    } else
                    if (eq.getEast().getTraceActive().equals(Site.SiteLabel.MEAN))
                    {
                        _4_component[2] = averageTraces(loadedMainTraces);
                    }
                }
                // present counts configured sites, not loaded traces. It equals 4 minus the number
                // of null sites and selects which fixed pattern fills the slots of unconfigured
                // sites.
                int present = 0;
                if (!missingWest)
                {
                    present++;
                }
                if (!missingNorth)
                {
                    present++;
                }
                if (!missingCenter)
                {
                    present++;
                }
                if (!missingEast)
                {
                    present++;
                }
                // With one site unconfigured, its slot copies a fixed neighbour: west from north,
                // east from center, north from west, center from east. These copies read the slots
                // after the label-driven step above, so they may copy a substitute rather than a
                // measured trace.
                if (present == 3)
                {
                    if (missingWest)
                    {
                        _4_component[1] = _4_component[0].copy();
                    } else
                    if (missingEast)
                    {
                        _4_component[2] = _4_component[3].copy();
                    } else
                    if (missingNorth)
                    {
                        _4_component[0] = _4_component[1].copy();
                    } else
                    if (missingCenter)
                    {
                        _4_component[3] = _4_component[2].copy();
                    }
                } else
                if (present == 2)
                {
                    // With two sites unconfigured, both empty slots are taken from the two
                    // remaining sites in a fixed pairing for each combination. For example, when
                    // west and north are missing, west takes center and north takes east.
                    if (missingWest && missingNorth)
                    {
                        _4_component[1] = _4_component[3].copy();
                        _4_component[0] = _4_component[2].copy();
                    } else
                    if (missingWest && missingCenter)
                    {
                        _4_component[1] = _4_component[0].copy();
                        _4_component[3] = _4_component[2].copy();
                    } else
                    if (missingWest && missingEast)
                    {
                        _4_component[1] = _4_component[3].copy();
                        _4_component[2] = _4_component[0].copy();
                    } else
                    if (missingNorth && missingCenter)
                    {
                        _4_component[0] = _4_component[2].copy();
                        _4_component[3] = _4_component[1].copy();
                    } else
                    if (missingNorth && missingEast)
                    {
                        _4_component[0] = _4_component[1].copy();
                        _4_component[2] = _4_component[3].copy();
                    } else
                    if (missingCenter && missingEast)
                    {
                        _4_component[3] = _4_component[1].copy();
                        _4_component[2] = _4_component[0].copy();
                    }
                } else
                if (present == 1)
                {
                    // With one site configured, that site's slot is copied into the other three.
                    if (missingNorth && missingCenter && missingEast)
                    {
                        _4_component[0] = _4_component[1].copy();
                        _4_component[3] = _4_component[1].copy();
                        _4_component[2] = _4_component[1].copy();
                    } else
                    if (missingNorth && missingCenter && missingWest)
                    {
                        _4_component[1] = _4_component[2].copy();
                        _4_component[0] = _4_component[2].copy();
                        _4_component[3] = _4_component[2].copy();
                    } else
                    if (missingWest && missingCenter && missingEast)
                    {
                        _4_component[1] = _4_component[0].copy();
                        _4_component[3] = _4_component[0].copy();
                        _4_component[2] = _4_component[0].copy();
                    } else
                    if (missingNorth && missingWest && missingEast)
                    {
                        // Only the center is configured here. When it also has both horizontal
                        // ids, west and north take the center Z trace, the center slot takes EW
                        // and the east slot takes NS, so the panels show three components. Slots 1
                        // and 0 must be filled before slot 3 is overwritten with EW, because they
                        // read the Z trace from it.
                        if (eq.getCenter().getTraceEW() != null && eq.getCenter().getTraceNS() != null)
                        {
                            Log.info(SonogramFactory.class, "Detected single 3 component station, super sonogram will consist of " +
                                                            "the vertical and horizontal traces.");
                            _4_component[1] = _4_component[3].copy();
                            _4_component[0] = _4_component[3].copy();
                            _4_component[3] = center_ns_ew[0].copy();
                            _4_component[2] = center_ns_ew[1].copy();
                        } else
                        {
                            // Without both horizontal ids, the center Z trace fills all four
                            // slots.
                            _4_component[1] = _4_component[3].copy();
                            _4_component[0] = _4_component[3].copy();
                            _4_component[2] = _4_component[3].copy();
                        }
                    }
                }
            } else
            {
                // Blend branch: each present aux trace is averaged sample by sample into a fixed
                // main slot, with aux1 into west, aux2 into north, aux3 into east and aux4 into
                // center. Missing main positions are not substituted here and keep whatever the
                // matching loop left in them.
                if (hasAux1)
                {
                    _4_component[1] = blendTraces(_4_component[1], aux[0]);
                }
                if (hasAux2)
                {
                    _4_component[0] = blendTraces(_4_component[0], aux[1]);
                }
                if (hasAux3)
                {
                    _4_component[2] = blendTraces(_4_component[2], aux[2]);
                }
                if (hasAux4)
                {
                    _4_component[3] = blendTraces(_4_component[3], aux[3]);
                }
            }
        }
        catch (CloneNotSupportedException e)
        {
            // A failed copy is only printed. The method still returns the slots filled up to that
            // point.
            e.printStackTrace();
        }
        return _4_component;
    }

    /**
     * Returns a trace with the first list element's metadata, the label MEAN and the per-sample
     * mean of all list elements. The list must hold at least one trace: element 0 sets the output
     * length, and get(0) fails on an empty list.
     */
    private static Trace averageTraces(ArrayList traces)
    {
        Trace result = new Trace();
        try
        {
            result = ((Trace)traces.get(0)).copy();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        result.label = "MEAN";
        // Each sample is divided by the count before it is added. For two traces with samples 3
        // and 5, the slot receives 1.5 and then 2.5, giving 4.
        float avg[] = new float[((Trace)traces.get(0)).getData().length];
        int count = traces.size();
        Iterator iterator = traces.iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            // The loop ends at the first failed hasNext check, so every list element is visited
            // once.
            TraceData x = (Trace)iterator.next();
            for (int j = 0; j < avg.length; j++)
            {
                avg[j] += x.getSample(j) / count;
            }

        } while (true);
        result.setData(avg);
        return result;
    }

    /**
     * Returns a copy of first in which each sample is the mean of the two inputs at that index, so
     * 4 and 2 give 3. The output length follows first, and second is indexed up to that length, so
     * second needs at least as many samples.
     */
    private static Trace blendTraces(Trace first, Trace second)
    {
        Trace result = new Trace();
        try
        {
            result = first.copy();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        result.label = first.label;
        float x[] = new float[first.getData().length];
        float y1[] = first.getData();
        float y2[] = second.getData();
        for (int i = 0; i < y1.length; i++)
        {
            x[i] = (y1[i] + y2[i]) / 2.0F;
        }

        result.setData(x);
        return result;
    }

    /**
     * Builds the four slot traces for a station group over start to end in seconds. Ids are
     * collected in the order north, west, east, center (Z, EW, NS), then aux1 to aux4. An id is
     * collected only if its site exists, its active label is YES or the site's own position label,
     * and the provider reports it available. The has-flags record which ids were requested and
     * steer assembleTraces.
     */
    public static final Trace[] getSonogramTraces(double start, double end, SNS eq)
    {
        boolean hasWest = false;
        boolean hasNorth = false;
        boolean hasCenter = false;
        boolean hasEast = false;
        boolean hasCenterEW = false;
        boolean hasCenterNS = false;
        boolean hasAux1 = false;
        boolean hasAux2 = false;
        boolean hasAux3 = false;
        boolean hasAux4 = false;
        List l = new ArrayList();
        if (eq.getNorth() != null && (eq.getNorth().getTraceActive().equals(Site.SiteLabel.YES) || eq.getNorth().getTraceActive().equals(Site.SiteLabel.NORTH)))
        {
            String northZ = eq.getNorth().getTraceZ();
            if (isTraceAvailable(northZ))
            {
                l.add(northZ);
                hasNorth = true;
            }
        }
        if (eq.getWest() != null && (eq.getWest().getTraceActive().equals(Site.SiteLabel.YES) || eq.getWest().getTraceActive().equals(Site.SiteLabel.WEST)))
        {
            String westZ = eq.getWest().getTraceZ();
            if (isTraceAvailable(westZ))
            {
                l.add(westZ);
                hasWest = true;
            }
        }
        if (eq.getEast() != null && (eq.getEast().getTraceActive().equals(Site.SiteLabel.YES) || eq.getEast().getTraceActive().equals(Site.SiteLabel.EAST)))
        {
            String eastZ = eq.getEast().getTraceZ();
            if (isTraceAvailable(eastZ))
            {
                l.add(eastZ);
                hasEast = true;
            }
        }
        // The center site can add up to three ids. EW and NS are checked independently of Z, so
        // they can be requested even when Z is unavailable.
        if (eq.getCenter() != null && (eq.getCenter().getTraceActive().equals(Site.SiteLabel.YES) || eq.getCenter().getTraceActive().equals(Site.SiteLabel.CENTER)))
        {
            String centerZ = eq.getCenter().getTraceZ();
            String centerEW = eq.getCenter().getTraceEW();
            String centerNS = eq.getCenter().getTraceNS();
            if (isTraceAvailable(centerZ))
            {
                l.add(centerZ);
                hasCenter = true;
            }
            if (isTraceAvailable(centerEW))
            {
                l.add(centerEW);
                hasCenterEW = true;
            }
            if (isTraceAvailable(centerNS))
            {
                l.add(centerNS);
                hasCenterNS = true;
            }
        }
        if (eq.getAux1() != null && (eq.getAux1().getTraceActive().equals(Site.SiteLabel.YES) || eq.getAux1().getTraceActive().equals(Site.SiteLabel.AUX1)))
        {
            String aux1Z = eq.getAux1().getTraceZ();
            if (isTraceAvailable(aux1Z))
            {
                l.add(aux1Z);
                hasAux1 = true;
            }
        }
        if (eq.getAux2() != null && (eq.getAux2().getTraceActive().equals(Site.SiteLabel.YES) || eq.getAux2().getTraceActive().equals(Site.SiteLabel.AUX2)))
        {
            String aux2Z = eq.getAux2().getTraceZ();
            if (isTraceAvailable(aux2Z))
            {
                l.add(aux2Z);
                hasAux2 = true;
            }
        }
        if (eq.getAux3() != null && (eq.getAux3().getTraceActive().equals(Site.SiteLabel.YES) || eq.getAux3().getTraceActive().equals(Site.SiteLabel.AUX3)))
        {
            String aux3Z = eq.getAux3().getTraceZ();
            if (isTraceAvailable(aux3Z))
            {
                l.add(aux3Z);
                hasAux3 = true;
            }
        }
        if (eq.getAux4() != null && (eq.getAux4().getTraceActive().equals(Site.SiteLabel.YES) || eq.getAux4().getTraceActive().equals(Site.SiteLabel.AUX4)))
        {
            String aux4Z = eq.getAux4().getTraceZ();
            if (isTraceAvailable(aux4Z))
            {
                l.add(aux4Z);
                hasAux4 = true;
            }
        }
        // With at least one id, the loaded traces go straight into assembleTraces, which always
        // returns four slots.
        if (l.size() > 0)
        {
            return assembleTraces(loadTraces(start, end, (String[])l.toArray(new String[l.size()])), eq, hasWest, hasNorth, hasCenter, hasEast, hasCenterEW, hasCenterNS, hasAux1, hasAux2, hasAux3, hasAux4);
        }
        // no trace available: build a silent placeholder trace from the center station's id
        SeismicTrace t = new SeismicTrace();
        String traceZ = eq.getCenter().getTraceZ();
        // The last hyphen-separated part becomes the channel, and the rest of the id, including
        // its trailing hyphen, becomes the label. For example, ABC-HHZ gives channel HHZ and label
        // ABC-.
        String parts[] = traceZ.split("-");
        if (parts.length >= 2)
        {
            String channel = parts[parts.length - 1];
            t.label = traceZ.substring(0, traceZ.length() - channel.length());
            t.channel = channel;
            t.gain = 1.0F;
            t.samplingRate = SuiteManager.INSTANCE.getKnowledgebase().settings.getGlobalSamplerate();
            t.nativeSampleRate = t.samplingRate;
            t.startTime = start;
            // One sample per sampling interval plus one for the end point, so 10 s at 100 Hz gives
            // 1001 samples.
            t.sampleCount = (int)((end - start) * t.samplingRate) + 1;
            t.rawSampleCount = t.sampleCount;
        }
        // The data is all zeros of sampleCount length. The same Trace object fills all four slots,
        // so a change made through one slot shows in every slot.
        Trace trace = new Trace(t);
        trace.setData(new float[t.sampleCount]);
        return (new Trace[] {
            trace, trace, trace, trace
        });
    }

    /**
     * Fetches all requested traces in one provider call, resampled to the knowledgebase's global
     * sample rate, then logs how many came back and how long the call took. The order and length
     * of the returned array come from the provider.
     */
    public static final Trace[] loadTraces(double start, double end, String... traceIds)
    {
        TraceProvider traceProvider = SuiteManager.INSTANCE.getTraceProvider();
        Trace result[] = new Trace[traceIds.length];
        long nanoTime = System.nanoTime();
        if (traceIds != null)
        {
            result = traceProvider.getTraces(start, end, SuiteManager.INSTANCE.getKnowledgebase().settings.getGlobalSamplerate(), traceIds);
            // Elapsed time is the nanoTime difference divided by 1,000,000, so 250,000,000 ns is
            // logged as 250 ms.
            Log.info(SonogramFactory.class, String.format("got %d traces (start=%s, end=%s) in %d ms (Stations=%s)", new Object[] {
                Integer.valueOf(result.length), TimeFormatter.format(start), TimeFormatter.format(end), Long.valueOf((System.nanoTime() - nanoTime) / 1000000L), Arrays.toString(traceIds)
            }));
        }
        return result;
    }

    /**
     * Moves the main view's selection one step up or down the duration scale of the current
     * resampling mode and stores the new index in the view configuration. At either end of the
     * scale it returns without changing anything.
     */
    public static void adjustSelectionLength(boolean increase)
    {
        Selection selection = SonoViewManager.getInstance().mainFrame.view.selectionModel;
        ResamplingScale scale = ResamplingModes.forMode(SuiteManager.INSTANCE.getKnowledgebase().settings.getResamplingMode());
        // Position of the current duration within the mode's scale. The bounds checks below use
        // the scale's static minIndex and maxIndex.
        int index = scale.indexOf(selection.getDuration());
        if (increase && index < ResamplingScale.maxIndex())
        {
            index++;
        } else
        if (!increase && index > ResamplingScale.minIndex())
        {
            index--;
        } else
        {
            return;
        }
        long lengthMs = scale.lengthForIndex(index);
        long startMs;
        // Worked example of the pick case: start 1000 ms, duration 4000 ms and pick 2000 ms put
        // the pick 25% into the selection. With a new length of 8000 ms, the start becomes 2000 -
        // 2000 = 0. Without a pick the start stays put and only the end moves.
        if (selection instanceof SonoViewSelection && ((SonoViewSelection)selection).pick != null)
        {
            // keep the pick at the same relative position inside the resized selection
            long pickMs = ((SonoViewSelection)selection).pick.getTimeMs();
            long offsetMs = pickMs - selection.getStart();
            startMs = pickMs - (long)((double)offsetMs / selection.getDuration() * lengthMs);
        } else
        {
            startMs = selection.getStart();
        }
        // Duration is set before start, and both setters run while the selection is flagged as
        // adjusting. The flag is cleared only after the second setter.
        selection.setAdjusting(true);
        selection.setDuration(lengthMs);
        selection.setStartMs(startMs);
        selection.setAdjusting(false);
        if (SonoViewManager.getInstance() != null)
        {
            // Persists the new scale index, not the length in milliseconds.
            SonoViewManager.getInstance().getSonoViewConfigStore().configuration.setSelectionLengthIndex(index);
        }
    }


    /**
     * Computes sonograms for the view. One Sonogram object holds the rendering parameters and the
     * cache history, and computeSonogram writes its band arrays onto that object. Each
     * SonogramImpl is given the band arrays stored there at the moment it is built.
     */
    static final class SonogramProvider
        implements TraceFactory
    {

        /**
         * Tries the cached spectrum for traceId first. On a miss it loads the single trace for
         * start to start + length in seconds and computes the sonogram from element 0 of the
         * result.
         */
        @Override
        public final SonogramResult createTraceSonogram(double start, double length, String traceId)
        {
            Log.info(getClass(), String.format("getSonogramm() start=%f, length=%f, station=%s", new Object[] {
                Double.valueOf(start), Double.valueOf(length), traceId
            }));
            SonogramResult result;
            if ((result = computeSonogram(start, start + length, traceId)) == null)
            {
                Trace traces[] = SonogramFactory.loadTraces(start, start + length, traceId);
                result = buildSonogram(traces[0]);
            }
            return result;
        }

        /**
         * Builds the four-panel sonogram for a station group over a window given in milliseconds,
         * which is converted to seconds for the rest of the work.
         */
        @Override
        public final StationSonogram createStationSonogram(long startMs, long lengthMs, SNS eq)
        {
            double start = TimeFormatter.toSeconds(startMs);
            double length = TimeFormatter.toSeconds(lengthMs);
            Log.info(getClass(), String.format("getStationSonogram() start=%f, length=%f, name=%s", new Object[] {
                Double.valueOf(start), Double.valueOf(length), eq.getID()
            }));
            StationSonogram stationsonogram = new StationSonogramImpl();
            // Ids are gathered in the same order, and under the same active-label and availability
            // rules, as in getSonogramTraces. When all four main ids are found, cache slots 0 to 3
            // therefore line up with north, west, east and center.
            List traceIds = new ArrayList();
            if (eq.getNorth() != null && (eq.getNorth().getTraceActive().equals(Site.SiteLabel.YES) || eq.getNorth().getTraceActive().equals(Site.SiteLabel.NORTH)))
            {
                String northZ = eq.getNorth().getTraceZ();
                if (SonogramFactory.isTraceAvailable(northZ))
                {
                    traceIds.add(northZ);
                }
            }
            if (eq.getWest() != null && (eq.getWest().getTraceActive().equals(Site.SiteLabel.YES) || eq.getWest().getTraceActive().equals(Site.SiteLabel.WEST)))
            {
                String westZ = eq.getWest().getTraceZ();
                if (SonogramFactory.isTraceAvailable(westZ))
                {
                    traceIds.add(westZ);
                }
            }
            if (eq.getEast() != null && (eq.getEast().getTraceActive().equals(Site.SiteLabel.YES) || eq.getEast().getTraceActive().equals(Site.SiteLabel.EAST)))
            {
                String eastZ = eq.getEast().getTraceZ();
                if (SonogramFactory.isTraceAvailable(eastZ))
                {
                    traceIds.add(eastZ);
                }
            }
            if (eq.getCenter() != null && (eq.getCenter().getTraceActive().equals(Site.SiteLabel.YES) || eq.getCenter().getTraceActive().equals(Site.SiteLabel.CENTER)))
            {
                String centerZ = eq.getCenter().getTraceZ();
                if (SonogramFactory.isTraceAvailable(centerZ))
                {
                    traceIds.add(centerZ);
                }
            }
            // Only the main ids have slots. With one of them missing, fewer than four hits are
            // found and all four slots are rebuilt below.
            int mainIds = traceIds.size();
            if (eq.getAux1() != null && (eq.getAux1().getTraceActive().equals(Site.SiteLabel.YES) || eq.getAux1().getTraceActive().equals(Site.SiteLabel.AUX1)))
            {
                String aux1Z = eq.getAux1().getTraceZ();
                if (SonogramFactory.isTraceAvailable(aux1Z))
                {
                    traceIds.add(aux1Z);
                }
            }
            if (eq.getAux2() != null && (eq.getAux2().getTraceActive().equals(Site.SiteLabel.YES) || eq.getAux2().getTraceActive().equals(Site.SiteLabel.AUX2)))
            {
                String aux2Z = eq.getAux2().getTraceZ();
                if (SonogramFactory.isTraceAvailable(aux2Z))
                {
                    traceIds.add(aux2Z);
                }
            }
            if (eq.getAux3() != null && (eq.getAux3().getTraceActive().equals(Site.SiteLabel.YES) || eq.getAux3().getTraceActive().equals(Site.SiteLabel.AUX3)))
            {
                String aux3Z = eq.getAux3().getTraceZ();
                if (SonogramFactory.isTraceAvailable(aux3Z))
                {
                    traceIds.add(aux3Z);
                }
            }
            if (eq.getAux4() != null && (eq.getAux4().getTraceActive().equals(Site.SiteLabel.YES) || eq.getAux4().getTraceActive().equals(Site.SiteLabel.AUX4)))
            {
                String aux4Z = eq.getAux4().getTraceZ();
                if (SonogramFactory.isTraceAvailable(aux4Z))
                {
                    traceIds.add(aux4Z);
                }
            }
            // Same slot order as the trace arrays: 0 north, 1 west, 2 east, 3 center.
            SonogramResult sonograms[] = new SonogramResult[4];
            int cached = 0;
            // Only main ids are looked up in the cache and aux ids never are, so aux blending
            // happens only on the rebuild path.
            for (int k = 0; k < mainIds; k++)
            {
                SonogramResult sonogram;
                if ((sonogram = computeSonogram(start, start + length, (String)traceIds.get(k))) != null)
                {
                    sonograms[k] = sonogram;
                    cached++;
                    Log.info(getClass(), "cache hit");
                }
            }

            // Unless all four lookups hit, every slot is rebuilt from freshly loaded traces. This
            // overwrites any cache hits, because getSonogramTraces always yields four traces.
            if (cached != 4)
            {
                Trace traces[] = SonogramFactory.getSonogramTraces(start, start + length, eq);
                // The event file manager is prepared with the group's id and the same window
                // before the sonograms are built.
                EventFileManager.prepareEvent(eventManager.detections, eq.getID(), start, start + length);
                int index = 0;
                for (Trace trace : traces)
                {
                    sonograms[index] = buildSonogram(trace);
                    if (SonoViewManager.getInstance() != null)
                    {
                        boolean detectionEnabled = SonoViewManager.getInstance().getSonogramFactory().enabled;
                    }
                    index++;
                }

            }
            // Slots are passed in the order west, north, center, east.
            stationsonogram.setSonograms(sonograms[1], sonograms[0], sonograms[3], sonograms[2]);
            // The caller gets null whenever isComplete reports false.
            return stationsonogram.isComplete() ? stationsonogram : null;
        }

        /**
         * Computes from sample data. The Sonogram settings object produces the matrix, and the
         * result carries the trace's own start and end times together with the band arrays then
         * stored on settings.
         */
        private final SonogramResult buildSonogram(Trace trace)
        {
            int matrix[][] = settings.computeSonogram(trace);
            return new SonogramImpl(trace.getTraceId(), trace.startTime, trace.getEndTime(), matrix, settings.peakIndex, settings.bandBase, settings.bandEnd, settings.bandStart);
        }

        /**
         * Builds the sonogram from a cached spectrum, or returns null when the cache has no
         * complete entry for the trace and time range.
         */
        private final SonogramResult computeSonogram(double start, double end, String traceId)
        {
            SonogramImpl sonogramimpl = null;
            int matrix[][] = null;
            // model is cleared on every call, whether or not the cache hits.
            settings.model = null;
            // The nearest history entry counts as a hit only when all seven of its set-flags are
            // true. If any flag is unset, matrix stays null and the method returns null.
            TraceSnapshot entry = settings.sonogramHistory.findNearest(traceId, start, end);
            if (entry.weightsSet && entry.lowerBoundsSet && entry.upperBoundsSet && entry.timeSet && entry.offsetSet && entry.xCoordsSet && entry.yCoordsSet)
            {
                // The output grid is rows by width and is filled from pixels, which is laid out
                // row by row with columns equal to width.
                int rendered[][] = new int[settings.rows][settings.width];
                int columns = settings.width;
                int rows = settings.rows;
                int maxWidth = 0;
                settings.peakIndex = new int[columns * rows];
                settings.bandBase = new int[rows];
                settings.bandStart = new int[rows];
                settings.bandEnd = new int[rows];
                int pixels[] = new int[columns * rows];
                int rowInfo[] = new int[rows];
                float spectrum[] = entry.weights;
                float lower[] = entry.lowerBounds;
                float upper[] = entry.upperBounds;
                // A present spectrum is quantized into peakIndex and bandBase using settings.order
                // and settings.smooth and then rendered into pixels.
                if (spectrum != null)
                {
                    entry.setCoords(lower, upper);
                    SpectrumUtils.quantize(spectrum, lower, upper, columns, rows, settings.peakIndex, settings.bandBase, settings.order, settings.smooth);
                    // The display level jBases is derived from the data only when hasJBases is
                    // false.
                    if (!settings.hasJBases)
                    {
                        // choose the level from the widest band
                        SpectrumUtils.findBandExtents(settings.peakIndex, columns, rows, columns, settings.bandStart, settings.bandEnd);
                        for (int row = 0; row < rows; row++)
                        {
                            // Band width per row is bandStart minus bandBase plus one, so base 10
                            // and start 25 give 16. The largest width over all rows is kept.
                            if (maxWidth < settings.bandStart[row] - settings.bandBase[row] + 1)
                            {
                                maxWidth = settings.bandStart[row] - settings.bandBase[row] + 1;
                            }
                        }
                        settings.jBases = 0;
                        // For example, a widest band of 20 gives level 1, 29 or more gives 2, and
                        // 14 or fewer gives 0. With hasJBases set, the configured level is kept.
                        if (maxWidth > 28)
                        {
                            settings.jBases = 2;
                        } else
                        if (maxWidth > 14)
                        {
                            settings.jBases = 1;
                        }
                    }
                    SpectrumUtils.renderPigment(settings.peakIndex, columns, rows, settings.bandBase, settings.jBases, settings.offset, pixels, columns, rowInfo);
                    // flip rows so the lowest band ends up at the bottom
                    for (int row = 0; row < rows; row++)
                    {
                        for (int col = 0; col < settings.width; col++)
                        {
                            // With 64 rows, pixel row 0 goes to grid row 63 and row 63 to grid row
                            // 0, while columns keep their order.
                            rendered[rows - 1 - row][col] = pixels[row * columns + col];
                        }
                    }
                    matrix = rendered;
                } else
                {
                    // A null spectrum still counts as a hit. The grid stays all zeros, the band
                    // arrays on settings are cleared, and a blank sonogram is returned rather than
                    // null.
                    entry.setCoords(null, null);
                    settings.peakIndex = null;
                    settings.bandBase = null;
                    settings.bandStart = null;
                    settings.bandEnd = null;
                    matrix = rendered;
                }
            }
            if (matrix != null)
            {
                // A hit allocates new band arrays on every call, so an earlier result keeps its
                // own arrays.
                sonogramimpl = new SonogramImpl(traceId, start, end, matrix, settings.peakIndex, settings.bandBase, settings.bandEnd, settings.bandStart);
            }
            return sonogramimpl;
        }

        /**
         * Shared by every call on this provider: rendering dimensions, cache history and the last
         * computed band arrays all live on this object.
         */
        private final Sonogram settings;
        /**
         * Taken from the suite manager at construction. Its detections are passed to prepareEvent
         * before station sonograms are rebuilt.
         */
        private EventFileManager eventManager;

        public SonogramProvider()
        {
            eventManager = SuiteManager.INSTANCE.getEventFileManager();
            settings = new Sonogram();
        }
    }

}
