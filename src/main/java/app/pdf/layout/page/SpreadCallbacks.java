/*
 * Schedules bitmap allocation for page tiles on one background worker thread, under a byte budget.
 * Callers look up reusable tiles with acquire or acquireWithScore, or register new ones with
 * create, then hand them back with release, finish or complete. Each new tile and each finish
 * releases a semaphore permit that wakes the worker. The worker holds the same monitor as the
 * callers, picks the newest undispatched tile and finds it a bitmap by reuse, recycling or
 * eviction. It then reports the tile through its TileListener outside the lock, and shutdown
 * drains the shared tiles list.
 */
package app.pdf.layout.page;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

import app.graphics.bitmap.BitmapUtils;

public class SpreadCallbacks {
	
	/**
	 * Bytes held by bitmaps the worker allocated; a bitmap handed from one tile to another keeps
	 * its count, and recycling subtracts it.
	 */
	private int usedBytes;
	private int maxBytes;

	private final Semaphore permits;
	private final Thread worker;
	private boolean closed;

	/**
	 * Ordered oldest to newest: create appends and acquire moves a tile to the end, so eviction,
	 * which walks from the head, drops the least recently used bitmaps first.
	 */
	private final LinkedList<Tile> tiles;

	public SpreadCallbacks() {
		this.tiles = new LinkedList<>();
		this.permits = new Semaphore(0);
		this.closed = false;
		this.usedBytes = 0;
		// Default budget of 3 MiB, which is 3,145,728 bytes; a 256x256 tile at 4 bytes per pixel
		// takes 262,144 bytes, so twelve fit.
		this.maxBytes = 3 * 1024 * 1024;

		this.worker = new Thread(new Runnable() {
			@Override
			public void run() {
				runLoop();
			}
		});
		worker.start();
	}

	// Worker loop: frees discarded tiles, then gives the newest pending tile a bitmap,
	// reusing or evicting cached bitmaps to stay within the byte budget.
	final void runLoop() {
		while (!closed) {
			// One permit comes from each new tile, finish call or shutdown, so each pass follows
			// some state change; the worker blocks while nothing changed.
			permits.acquireUninterruptibly();

			Tile bestTile = null;
			synchronized (this) {
				// Walks newest first so the first undispatched tile seen becomes bestTile, giving
				// the most recent request priority.
				ListIterator<Tile> li = tiles.listIterator(tiles.size());
				while (li.hasPrevious()) {
					final Tile tile = li.previous();

					// A failed tile gives up its bitmap at once and is marked dispatched without
					// any listener call, so its requester's token is still removed.
					if (tile.finished && tile.failed) {
						if (tile.bitmap != null) {
							usedBytes -= BitmapUtils.getBitmapByteCount(tile.bitmap);
							tile.bitmap.recycle();
							tile.bitmap = null;
						}
						if (!tile.dispatched) {
							tile.requester.removeToken(this);
							tile.dispatched = true;
						}
					}

					// Dispatched tiles without a bitmap are dropped from the list; dispatched
					// tiles that still hold one stay listed, either drawing or as donors once
					// finished.
					if (tile.dispatched) {
						if (tile.bitmap == null) {
							li.remove();
						}
					} else {
						if (bestTile == null && !tile.dispatched) {
							bestTile = tile;
						}
					}
				}
				// A tile that finished before being dispatched needs no bitmap, so the three
				// strategies below only run for pending ones.
				if (bestTile != null && !bestTile.finished) {
					// First strategy: take a bitmap from a finished tile with the same config,
					// width and height; usedBytes is unchanged because ownership only moves.
					for (Tile tile : tiles) {
						if (tile.finished && tile.bitmap != null
								&& tile.getConfig() == bestTile.getConfig()
								&& tile.getWidth() == bestTile.getWidth()
								&& tile.getHeight() == bestTile.getHeight()) {
							assert !tile.inUse;
							bestTile.bitmap = tile.bitmap;
							tile.bitmap = null;
							break;
						}
					}
					// Second: with no exact match, recycle every finished tile's bitmap, since
					// finished tiles can no longer be acquired.
					if (bestTile.bitmap == null) {
						for (Tile tile : tiles) {
							if (tile.finished && tile.bitmap != null) {
								assert !tile.inUse;
								usedBytes -= BitmapUtils.getBitmapByteCount(tile.bitmap);
								tile.bitmap.recycle();
								tile.bitmap = null;
							}
						}
					}
					// Third: recycle bitmaps of tiles not in use, oldest first, until the new
					// tile's byte count fits under maxBytes; in-use tiles keep theirs.
					if (bestTile.bitmap == null) {
						for (Tile tile : tiles) {
							if (usedBytes + bestTile.getByteCount() <= maxBytes) {
								break;
							}
							if (!tile.inUse && tile.bitmap != null) {
								usedBytes -= BitmapUtils.getBitmapByteCount(tile.bitmap);
								tile.bitmap.recycle();
								tile.bitmap = null;
							}
						}
					}
				}
			}
			if (bestTile != null) {
				if (!bestTile.finished) {
					// Allocation runs outside the lock; a Throwable such as OutOfMemoryError
					// leaves bitmap null and the tile is reported as skipped.
					if (bestTile.bitmap == null) {
						try {
							bestTile.bitmap = BitmapUtils.createBitmap(bestTile.getWidth(), bestTile.getHeight(), bestTile.getConfig());
							usedBytes += BitmapUtils.getBitmapByteCount(bestTile.bitmap);
						} catch (Throwable e) {
						}
					}
					if (bestTile.bitmap != null) {
						// The listener runs on this worker thread; loaded is set after onTileReady
						// returns, and Tile.draw paints only once it is true.
						bestTile.listener.onTileReady(bestTile, bestTile.bitmap, bestTile.token);
						bestTile.loaded = true;
					} else {
						bestTile.listener.onTileSkipped(bestTile);
					}
				} else {
					bestTile.listener.onTileSkipped(bestTile);
				}
				// Each dispatched tile gives back the token that create added to its requester.
				bestTile.requester.removeToken(this);
				bestTile.dispatched = true;
			}
		}
		// After shutdown, undispatched tiles are reported skipped and dispatched ones free their
		// bitmaps before the list is emptied.
		synchronized (this) {
			Tile tile;
			while (!tiles.isEmpty()) {
				tile = tiles.getFirst();
				assert !tile.inUse;
				if (!tile.dispatched) {
					tile.listener.onTileSkipped(tile);
					tile.requester.removeToken(this);
				} else if (tile.bitmap != null) {
					tile.bitmap.recycle();
				}
				tiles.remove(tile);
			}
		}
	}

	private interface TileAcceptor {
		boolean accepts(Tile tile, int score);
	}

	/**
	 * Returns the highest-scoring tile with the same requester and format instance and an equal
	 * key. Ties keep the newer tile, because the scan runs newest first and only a strictly higher
	 * score replaces the current pick. A zero score never matches, and an exact match ends the
	 * scan.
	 */
	private Tile findBestTile(ViewState requester, PageLink key,
			Rect bounds, LayoutInfo format, float scale, TileAcceptor acceptor) {
		assert Thread.holdsLock(this);
		Tile bestTile = null;
		int bestScore = 0;
		ListIterator<Tile> li = tiles.listIterator(tiles.size());
		while (li.hasPrevious()) {
			final Tile tile = li.previous();
			if (tile.requester == requester && tile.format == format && tile.key.equals(key)) {
				int score = tile.matchScore(bounds, scale);
				if (score != 0 && (acceptor == null || acceptor.accepts(tile, score))) {
					if (bestTile == null || bestScore < score) {
						bestTile = tile;
						bestScore = score;
					}
					if (bestScore == Integer.MAX_VALUE) {
						break;
					}
				}
			}
		}
		return bestTile;
	}

	private void moveToEnd(Tile tile) {
		assert Thread.holdsLock(this);
		tiles.remove(tile);
		tiles.addLast(tile);
	}

	private Tile addTile(ViewState requester, PageLink key, Rect bounds, LayoutInfo format, float scale, Object token, SpreadCallbacks.TileListener listener) {
		assert Thread.holdsLock(this);
		Tile tile = new Tile(this, requester, key, bounds, format, scale, token, listener);
		tiles.addLast(tile);
		permits.release();
		return tile;
	}

	/**
	 * Reuses a pending tile for the same token, compared by identity, that the worker has not
	 * finished or discarded and nobody else holds; returns null otherwise.
	 */
	public final Tile acquire(ViewState requester, PageLink key, Rect bounds, LayoutInfo format, float scale, final Object token) {
		synchronized (this) {
			Tile tile = findBestTile(requester, key, bounds, format, scale, new TileAcceptor() {
				@Override
				public boolean accepts(Tile tile, int score) {
					return !tile.inUse && !tile.finished && !tile.isDone() && tile.token == token;
				}
			});
			if (tile != null) {
				// Moving it to the end and setting inUse shields its bitmap from the eviction
				// pass.
				moveToEnd(tile);
				tile.inUse = true;
			}
			return tile;
		}
	}

	/**
	 * Same as acquire but also rejects matches scoring below minScore; passing Integer.MAX_VALUE
	 * accepts only exact matches.
	 */
	public final Tile acquireWithScore(ViewState requester, PageLink key, Rect bounds, LayoutInfo format, float scale, final Object token, final int minScore) {
		synchronized (this) {
			Tile tile = findBestTile(requester, key, bounds, format, scale, new TileAcceptor() {
				@Override
				public boolean accepts(Tile tile, int score) {
					return !tile.inUse && !tile.finished && !tile.isDone() && tile.token == token && score >= minScore;
				}
			});
			if (tile != null) {
				moveToEnd(tile);
				tile.inUse = true;
			}
			return tile;
		}
	}

	public final Tile create(ViewState requester, PageLink key, Rect bounds, LayoutInfo format, float scale, Object token, SpreadCallbacks.TileListener listener) {
		synchronized (this) {
			// Registers this pool with the requester; the worker removes the token once the tile
			// is dispatched.
			requester.addToken(this);
			Tile tile = addTile(requester, key, bounds, format, scale, token, listener);
			// A new tile starts in use, so eviction skips it until it is released or finished.
			tile.inUse = true;
			return tile;
		}
	}

	/**
	 * Only clears inUse; the tile stays pending or keeps its bitmap and can be acquired again.
	 */
	public final void release(Tile tile) {
		synchronized (this) {
			tile.inUse = false;
		}
	}

	public final void finish(Tile tile, boolean failed) {
		synchronized (this) {
			tile.inUse = false;
			tile.finished = true;
			tile.failed = failed;
		}
		// The permit wakes the worker, so a failed tile's bitmap is freed and a finished one can
		// donate its bitmap.
		permits.release();
	}

	public final void complete(Tile tile) {
		finish(tile, false);
	}

	/**
	 * The extra permit unblocks a worker waiting in acquireUninterruptibly so it sees closed and
	 * exits; join waits for the drain, and an interrupt is swallowed.
	 */
	public final void shutdown() {
		closed = true;
		try {
			permits.release();
			worker.join();
		} catch (Exception e) {
		}
	}

	/**
	 * Takes effect at the worker's next eviction pass.
	 */
	public void setMaxBytes(int maxBytes) {
		this.maxBytes = maxBytes;
	}

	/**
	 * Both callbacks run on the worker thread.
	 */
	public interface TileListener {
		void onTileReady(Tile tile, Bitmap bitmap, Object token);
		void onTileSkipped(Tile tile);
	}
}
