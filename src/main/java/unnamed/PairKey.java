/*
 * Key that pairs two IdentifiedRecords with an int. Two keys are equal when the ints match and
 * both records are equal; the first record is the folder passed to SyncContext.
 */
package unnamed;

public final class PairKey extends SyncContext
{
	public final IdentifiedRecord secondKey;
	public final IdentifiedRecord firstKey;
	public final int hashSeed;

	public PairKey(final IdentifiedRecord identifiedRecord, final int n, final IdentifiedRecord identifiedRecord2)
	{
		super(identifiedRecord, n, null, null);
		this.secondKey = identifiedRecord2;
		// Final copies of the superclass's folder and flags, so reassigning those fields later
		// leaves equality unchanged.
		this.firstKey = this.folder;
		this.hashSeed = this.flags;
	}

	public final boolean equals(final Object o)
	{
		if (o != null && o instanceof PairKey)
		{
			final PairKey pairKey;
			if ((pairKey = (PairKey) o).hashSeed == this.hashSeed && pairKey.firstKey.equals(this.firstKey) && pairKey.secondKey.equals(this.secondKey))
			{
				return true;
			}
		}
		return false;
	}
}
