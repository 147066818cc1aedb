/*
 * Receives MediaLinksVerifier's answer on the main thread: success when the HEAD request answered
 * HTTP 200, fail on any other code or an IOException.
 */
package com.galtero.downloader;

import com.galtero.structure.links.Link;

public interface OnMediaLinkVerifyCompleteListener
{
	public void onMediaLinkVerifySuccess(Link link);

	public void onMediaLinkVerifyFail(Link link);
}
