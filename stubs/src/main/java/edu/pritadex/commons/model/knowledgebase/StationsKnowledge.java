// Stand-in for the suite's shared library: the SNS of a knowledgebase, all and active ones.
package edu.pritadex.commons.model.knowledgebase;

import edu.pritadex.commons.model.SNS;

public class StationsKnowledge {
	private final SNS[] all;
	private final SNS[] active;

	public StationsKnowledge(SNS[] all, SNS[] active) {
		this.all = all;
		this.active = active;
	}

	public SNS[] getAllSNS() {
		return all.clone();
	}

	public SNS[] getAllActiveSNS() {
		return active.clone();
	}

	/** the SNS with this id, or null */
	public SNS getSNSById(String id) {
		for (SNS s : all)
			if (s.getID().equals(id))
				return s;
		return null;
	}
}
