/*
 * On a background thread, reports action 2 for the page's ad gid through AdScheduler, then sets
 * every ad row with that gid to status 3.
 */
package com.selnotia.ad;

class StatusThread extends Thread {
	final IPPIAM owner;

	StatusThread(IPPIAM page) {
		this.owner = page;
	}

	@Override
	public void run() {
		AdScheduler.startReport(this.owner.activity, this.owner.item.gid, 2);
		AdStore.getInstance(this.owner.activity).updateAdStatus(this.owner.item.gid, 3);
	}
}
