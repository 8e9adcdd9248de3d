/*
 * Session task that collects what the page needs to show a chapter purchase. In onSessionTry it
 * fetches the chapter's catalog entry and the first valid coupon config. onSessionSucceeded
 * unpacks both responses when their status is 0. onSessionClosed hands the catalog JSON and the
 * page's coupon flag to showChapterPurchase.
 */
package app.audio.menu;

import org.json.JSONObject;

import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.book.model.ChapterEntry;
import app.book.model.CloudChapterBook;
import app.api.book.CouponInfo;
import app.api.book.StoreApiClient;
import app.http.RequestOptions;
import app.http.SessionTask;
import app.http.ValueHolder;

class PurchaseInfoRequest extends SessionTask
{
	ValueHolder response;
	ValueHolder couponResponse;
	final AudioPlayerPage page;
	final CloudChapterBook book;
	final ChapterEntry chapter;
	final int index;
	JSONObject json;
	CouponInfo coupons;

	PurchaseInfoRequest(AudioPlayerPage page, RequestOptions options, CloudChapterBook book, ChapterEntry chapter, int index)
	{
		super(options);
		this.response = null;
		this.couponResponse = null;
		this.json = null;
		this.coupons = null;
		this.page = page;
		this.book = book;
		this.chapter = chapter;
		this.index = index;
	}

	@Override
	protected void onSessionClosed()
	{
		// json is set only when the catalog status is 0. Otherwise it is still null when it is
		// passed here.
		this.page.showChapterPurchase(this.json, this.book, this.index, this.page.mHasCoupons);
	}

	@Override
	protected void onSessionFailed()
	{
	}

	@Override
	protected void onSessionSucceeded()
	{
		// Each response is checked on its own, so a failed coupon lookup does not throw away a
		// valid catalog result.
		if (this.response.statusCode == 0)
		{
			this.json = (JSONObject)this.response.value;
		}
		if (this.couponResponse.statusCode == 0)
		{
			this.coupons = (CouponInfo)this.couponResponse.value;
			try
			{
				// If the coupon status is nonzero, or isValid throws, mHasCoupons keeps the value
				// the page already had.
				this.page.mHasCoupons = this.coupons != null && this.coupons.isValid();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	protected void onSessionTry() throws Exception
	{
		StoreApiClient client = new StoreApiClient(this, new AccountSnapshot(AccountManager.getInstance().getAccount(AccountKind.class)));
		// The chapter's start time is narrowed to int before it is sent with the title and index.
		this.response = client.getBookCatalog(this.book.getBookKey(), this.chapter.title, this.index, (int)this.chapter.startTime);
		this.couponResponse = client.getFirstValidConfig();
	}
}
