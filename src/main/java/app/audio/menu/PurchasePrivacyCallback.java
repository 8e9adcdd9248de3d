/*
 * Handles the privacy prompt shown before a purchase. Declining detaches the player page and
 * accepting starts the purchase of the book.
 */
package app.audio.menu;

import app.privacy.PrivacyManager2.PrivacyCallback;
import app.book.model.CloudChapterBook;

class PurchasePrivacyCallback implements PrivacyCallback
{
	final AudioPlayerPage page;
	final CloudChapterBook book;

	PurchasePrivacyCallback(AudioPlayerPage page, CloudChapterBook book)
	{
		this.page = page;
		this.book = book;
	}

	@Override
	public void onNo()
	{
		this.page.requestDetach();
	}

	@Override
	public void onOk()
	{
		this.page.startPurchase(this.book);
	}
}
