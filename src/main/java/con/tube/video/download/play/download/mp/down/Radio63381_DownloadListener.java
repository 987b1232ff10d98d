/*
 * Relays the outcome of an InfoLoader lookup for one AudioItem to the outer Radio63381: a resolved
 * StreamInfo goes to showTrackInfo with the item, and some errors store the failing url in
 * lastBadHtml.
 */
package con.tube.video.download.play.download.mp.down;

final class Radio63381_DownloadListener implements InfoLoader.ResolveListener {

	final /*synthetic*/ Radio63381 outer;
	final AudioItem item;

	Radio63381_DownloadListener(final Radio63381 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(final StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int event) {
		// Only events -3 and -1 record the failing url in lastBadHtml. Any other event is ignored.
		switch(event) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			return;
		default:
			return;
		}
	}	
}
