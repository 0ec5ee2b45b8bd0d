// Stand-in for the suite's shared library: a small seismic array (center, north/east/west and aux sites).
package edu.pritadex.commons.model;

import java.util.ArrayList;
import java.util.List;

public class SNS {
	private final String id;
	private final Site center, north, east, west;
	/** aux sites 1 to 4, null where there is none */
	private final Site[] aux;

	public SNS(String id, Site center, Site north, Site east, Site west, Site[] aux) {
		this.id = id;
		this.center = center;
		this.north = north;
		this.east = east;
		this.west = west;
		this.aux = aux;
	}

	public String getID() {
		return id;
	}

	public Site getCenter() {
		return center;
	}

	public Site getNorth() {
		return north;
	}

	public Site getEast() {
		return east;
	}

	public Site getWest() {
		return west;
	}

	public Site getAux1() {
		return aux[0];
	}

	public Site getAux2() {
		return aux[1];
	}

	public Site getAux3() {
		return aux[2];
	}

	public Site getAux4() {
		return aux[3];
	}

	/** the configured sites other than the center: north, east, west, then aux 1 to 4 */
	public List<Site> getAllSatellites() {
		List<Site> l = new ArrayList<>();
		for (Site s : new Site[] { north, east, west, aux[0], aux[1], aux[2], aux[3] })
			if (s != null)
				l.add(s);
		return l;
	}

	/** the vertical trace ids of the satellites */
	public List<String> getTraceIdsSatelliteVertical() {
		List<String> l = new ArrayList<>();
		for (Site s : getAllSatellites())
			if (s.getTraceZ() != null)
				l.add(s.getTraceZ());
		return l;
	}

	/** the center's horizontal trace ids, NS then EW */
	public List<String> getTraceIdsCenterHorizontal() {
		List<String> l = new ArrayList<>();
		if (center != null && center.getTraceNS() != null)
			l.add(center.getTraceNS());
		if (center != null && center.getTraceEW() != null)
			l.add(center.getTraceEW());
		return l;
	}

	/** the center followed by all satellites */
	public List<Site> getAllSites() {
		List<Site> l = getAllSatellites();
		if (center != null)
			l.add(0, center);
		return l;
	}

	/** the id, as lists and combo boxes show it */
	@Override
	public String toString() {
		return id;
	}
}
