/*
 * Scans the storage directories for books and shows them grouped so the user can organize them.
 * loadGroups starts a BookScanner; each group it reports mid-scan is prepared and posted to the UI
 * thread, so groups appear one by one. When the scan ends OK or CANCELED, the result replaces the
 * groups field, totalCount is summed, and LoadGroupsTask prepares every group in the background
 * behind a progress dialog and then refreshes the view. Any other result detaches the page. The
 * view reads the list and the count live through GroupSource, and the scan starts only on the
 * first activation.
 */
package app.bookshelf.explorer;

import android.os.AsyncTask;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.reader.personal.SurfingGuideHost;
import app.reader.ui.widget.ProgressDialog2;
import app.book.model.PageRange;
import app.reader.res.AppResources;
import framework.page.BasePage;
import framework.page.PageHost;
import app.privacy.storage.io.FileUtils;
import app.reader.common.util.UiThread;

public class OrganizeBooksPage extends BasePage {

	private OrganizeBooksView contentView;
	/**
	 * The sum of getSize() over all groups from the finished scan, exposed through GroupSource.
	 */
	int totalCount = 0;
	private BookGroup importedGroup = null;
	/**
	 * Groups shown while scanning; the list is emptied before each scan.
	 */
	private List<BookGroup> displayedGroups = new LinkedList<BookGroup>();

	public OrganizeBooksPage( PageHost context, Runnable completion ) {
		super( context );

		contentView = new OrganizeBooksView( getContext(), createGroupSource(), completion );
		setContentView( contentView );
	}

	private void loadGroups() {
		BookScanner task = new BookScanner();
		// clear displayedGroups, or else the previously found imported group will remain in the result list
		displayedGroups.clear();

		task.scan( getContext(), new BookScanner.ScanCallback() {
			@Override
			public void onScanned( List<BookGroup> groups, BookScanner.ScanResult result ) {
				// A canceled scan still keeps and shows whatever groups it collected.
				if ( result == BookScanner.ScanResult.OK || result == BookScanner.ScanResult.CANCELED ) {
					OrganizeBooksPage.this.groups.clear();
					OrganizeBooksPage.this.groups = groups;

					totalCount = 0;
					for ( BookGroup group : OrganizeBooksPage.this.groups ) {
						totalCount += group.getSize();
					}
					// The replaced list is prepared off the UI thread by the task.
					new LoadGroupsTask().execute();
				} else {
					requestDetach();
				}
			}

			@Override
			public void onGroupFound( final BookGroup group) {
				// The posted runnable reads this field when it runs; the contains() check keeps a
				// group from being added twice.
				importedGroup = prepareGroup(group);

				UiThread.post( new Runnable() {
					@Override
					public void run() {
						if ( importedGroup != null && !displayedGroups.contains( importedGroup ) ) {
							displayedGroups.add( importedGroup );
							contentView.showGroups( displayedGroups );
						}
					}
				} );
			}
		}, FileUtils.listStorageDirs( getContext() ).toArray( new File[0] ) );

		task.execute();
	}

	// books already known to the downloader are dropped, the rest start unselected
	private BookGroup prepareGroup( BookGroup group ) {
		// The group starts IMPORTED and turns UNSELECTED as soon as one child is not yet known to
		// PageRange; known children are removed, so a group stays IMPORTED only when all its
		// children were dropped.
		if ( group != null ) {
			group.setStatus( BookEntry.ItemStatus.IMPORTED );

			List<BookEntry> children = group.getChildren();
			for ( Iterator<BookEntry> i = children.iterator(); i.hasNext(); ) {
				BookEntry bookItem = i.next();
				if ( PageRange.getInstance().findBook( bookItem.getUuid() ) == null ) {
					bookItem.setStatus( BookEntry.ItemStatus.UNSELECTED );
					group.setStatus( BookEntry.ItemStatus.UNSELECTED );
				} else {
					i.remove();
				}
			}
			Collections.sort( children, titleComparator );
		}
		return group;
	}
	List<BookGroup> groups = new LinkedList<BookGroup>();

	private void prepareGroups( List<BookGroup> groups ) {
		if ( groups == null || groups.size() == 0 )
			return;

		BookGroup group;
		for ( Iterator<BookGroup> i = groups.iterator(); i.hasNext(); ) {
			group = i.next();
			// Empty groups are removed before preparation, then the group list itself is sorted
			// with the same comparator, which requires BookGroup to be a BookEntry.
			if ( group.getChildren().size() == 0 ) {
				i.remove();
			} else {
				prepareGroup( group );
			}
		}
		Collections.sort( groups, titleComparator );
	}

	private final Comparator<BookEntry> titleComparator = new Comparator<BookEntry>() {
		// The Chinese-locale Collator orders titles by that locale's collation rules rather than
		// by raw character codes.
		private java.text.Collator collator = java.text.Collator.getInstance( java.util.Locale.CHINESE );

		public int compare( BookEntry object1, BookEntry object2 ) {
			return collator.compare( object1.getTitle(), object2.getTitle() );
		}

	};

	private GroupSource createGroupSource() {
		return new GroupSource() {

			@Override
			public int getTotalCount() {
				return totalCount;
			}

			@Override
			public List<BookGroup> getGroups() {
				// Returns the page's live list, so the view sees the replacement made when the
				// scan finishes.
				return groups != null ? groups : null;
			}
		};
	}

	public interface GroupSource {
		int getTotalCount();

		List<BookGroup> getGroups();
	}

	@Override
	protected void onActive( boolean firstTime ) {
		super.onActive( firstTime );

		// The guide check runs on every activation, while loading happens only the first time.
		getContext().queryFeature( SurfingGuideHost.class ).onResumeCheck();

		if ( firstTime )
			loadGroups();
	}

	@Override
	protected void onDeactive() {
		super.onDeactive();

		getContext().queryFeature( SurfingGuideHost.class ).refreshState();
	}

	private class LoadGroupsTask extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog2 dialog;

		// The next two function is about
		// 1. prepare data in groups
		// 2. refresh OrganiseBooksView
		protected Integer prepareInBackground( String... params ) {
			prepareGroups( groups );
			return null;
		}

		protected void finishLoad( Integer result ) {
			// Invoked from onPostExecute; it dismisses the dialog created in onPreExecute before
			// refreshing the view.
			super.onPostExecute( result );
			dialog.dismiss();
			contentView.refresh();
		}

		@Override
		protected Integer doInBackground( String... params ) {
			prepareInBackground( params );
			return null;
		}
		@Override
		protected void onPostExecute( Integer result ) {
			finishLoad( result );
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog2( getContext() );
			dialog.setMessage( getContext().getString( AppResources.StringRes.organizebooks ) );
			// The dialog cannot be dismissed by Back or an outside touch, so it stays until
			// finishLoad runs.
			dialog.setCancelOnBack( false );
			dialog.setCancelOnTouchOutside( false );
			dialog.show();
			super.onPreExecute();
		}

	}

}
