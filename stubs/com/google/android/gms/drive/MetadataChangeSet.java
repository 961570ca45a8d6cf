// Stand-in for play-services-drive's MetadataChangeSet: the metadata to give a file. The local drive keeps only the
// title (the file name); it has no mime types or stars.
package com.google.android.gms.drive;

/**
 * Changes to a file's metadata.
 */
public final class MetadataChangeSet
{
	private final String title;

	private MetadataChangeSet(String title)
	{
		this.title = title;
	}

	/**
	 * The new title, or null to keep the file's title.
	 */
	public String getTitle()
	{
		return title;
	}

	public static class Builder
	{
		private String title;

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		/**
		 * Accepted for the caller's sake; see the class comment.
		 */
		public Builder setMimeType(String mimeType)
		{
			return this;
		}

		/**
		 * Accepted for the caller's sake; see the class comment.
		 */
		public Builder setStarred(boolean starred)
		{
			return this;
		}

		public MetadataChangeSet build()
		{
			return new MetadataChangeSet(title);
		}
	}
}
