package app.download.task;

/** The transfer of one download: the bytes that are there and the whole length (-1 while unknown). */
class PointLong {
	/**
	 * The position counts from the file's start and includes bytes kept from an earlier run.
	 */
	public long position = 0, length = -1;
}
