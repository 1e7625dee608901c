/*
 * Wraps a result collection for one key on a WashingtonBusLocator as a Callable, so it can run on
 * an executor; each call fills a fresh list.
 */
package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class CollectTask implements Callable {
	final WashingtonBusLocator owner;
	String key;
	
	public CollectTask(WashingtonBusLocator owner, String key) {
		this.owner = owner;
		this.key = key;
	}


	public ArrayList collect()
    {
		ArrayList results = new ArrayList();
		owner.collectResults(key, results);
        return results;
    }

	@Override
	public Object call() {
		return collect();
	}


}
