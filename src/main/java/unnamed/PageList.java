package unnamed;

/**
 * Prefix-compressed data page in a linked chain; headPage is the previous block and tailPage the
 * next, with 0 meaning none.
 */
public class PageList
extends ListBase
implements BTreePage
{
    private int headPage;
    private int tailPage;
    protected BTree tree;
    /**
     * Caches the page at pageNum when it fits, else splits it. A non-empty page with no previous
     * block becomes the tree's first block.
     */
    public final void makeRoom( int pageNum )
    throws MailException
    {
        if( tree.getFirstBlock() != pageNum
        && headPage == 0
        && !isEmpty() ) {
            tree.setFirstBlock( pageNum );
        }
        // Serialised size is an 8-byte header, dataSize of data, a 2-byte end offset for every
        // record but the last and one prefix byte each: dataSize + 6 + 3*entryCount. 100
        // bytes in 10 records need 136.
        if( dataSize + 6 + entryCount * 3 <= tree.getDataPageSize() ) {
            tree.cachePage(pageNum,this);
        } else {
            // page overflows: split it in two and register the new half in the index
            int blockNumber = pageNum;
            int oldTailPage = this.tailPage;
            dirty = false;
            BTreePage left = tree.newDataPage();
            BTreePage right = tree.newDataPage();
            int newPageNo = tree.allocateIndexBlock();
            // Left keeps the first entryCount/2 entries and right the rest, so 7 records split 3
            // and 4. Entry c becomes right's first entry, which has no predecessor, so its
            // compressed key is cleared.
            int c = entryCount/2;
            setKey( null, c );
            BufferTriple[] rec = new BufferTriple[ entryCount - c];
            System.arraycopy( entries, c, rec, 0, rec.length );
            // Left stays at blockNumber and right takes newPageNo, giving the chain old head,
            // left, right, old next.
            right.createPage( blockNumber, tailPage, 0, rec.length, rec );
            rec = new BufferTriple[c];
            System.arraycopy( entries, 0, rec, 0, c );
            left.createPage( headPage, newPageNo, 0, rec.length, rec );
            left.prepare();
            right.prepare();
            // The old next page's back link must point at newPageNo, not blockNumber.
            if( 0 < oldTailPage ) {
                BTreePage t = tree.readDataPage( oldTailPage );
                t.linkNext( oldTailPage, newPageNo );
            }
            // Either half may split again here if it still does not fit.
            right.makeRoom( newPageNo );
            left.makeRoom( blockNumber );
            // The index gets right's first full key pointing at newPageNo, in the index page that
            // key leads to from the root.
            int r = tree.getRootPage().seekKey( right.fullKeyAt( 0 ), tree.getRootBlock() );
            BTreeNode node = tree.readIndexPage( r );
            Object[] payload = new Object[2];
            payload[0] = right.fullKeyAt( 0 );
            payload[1] = new Integer( newPageNo );
            node.insertEntry(payload,r);
        }
    }
    public PageList( BTree btree )
    {
        tree = btree;
    }
    /**
     * Turns this page into an empty free page and pushes pageNum onto the free list; tailPage
     * links to the former head, or 0 if there was none.
     */
    public final void setFreeBlock( int pageNum )
    throws MailException
    {
        dataSize = 0;
        // Count 1 with 0 bytes is the empty marker that isEmpty tests.
        entryCount = 1;
        dirty = true;
        headPage = 0;
        if( tree.getFreeIndexHead() == 0 ) {
            tree.setFreeIndexHead( pageNum );
            tailPage = 0;
        } else {
            tailPage = tree.getFreeIndexHead();
            tree.setFreeIndexHead( pageNum );
        }
        makeRoom( pageNum );
    }
    /**
     * Returns true when key was present and only its value was replaced, with dataSize moving
     * by the size difference; returns false after a new insert.
     */
    public final boolean insertRecord( ByteString data, ByteString key )
    {
        int i = indexOf(key);
        dirty = true;
        if( i != -1 ) {
            dataSize += data.data.length;
            // getKeyAt returns the value slot.
            ByteString old = getKeyAt(i);
            dataSize -= old.data.length;
            BufferTriple v = entries[i];
            v.setThird(data);
            return true;
        }
        i = insertionPoint( key );
        BufferTriple v = tree.newEntry( key, null, data );
        entries = insertEntry(v,i);
        compressInserted(i);
        entryCount++;
        dataSize += data.data.length;
        return false;
    }
    public final boolean deleteRecord( ByteString key )
    {
        int i;
        if( (i=indexOf(key)) != -1 ) {
            dataSize -= entries[i].size();
            entries = removeEntry(i);
            entryCount--;
            // Compression depends on the previous key, so the entries around the gap are
            // re-encoded. A new first entry keeps its full key, and dataSize grows by what its
            // compression had saved.
            if( 0 < entryCount ) {
                if( i != 0 ) {
                    recompress(i);
                    recompress(i+1);
                } else {
                    ByteString data = firstFullKey();
                    dataSize += data.data.length - compressedKeyAt(0).data.length;
                    setKey(data,0);
                    recompress(1);
                }
            }
            dirty = true;
            return true;
        }
        return false;
    }
    public final ByteString getKeyAt( int i )
    {
        return entries[i].getThird();
    }
    public final int getPrevBlock()
    {
        return headPage;
    }
    public final int getNextBlock()
    {
        return tailPage;
    }
    /**
     * One-entry page with no links; key is stored as both full and compressed key.
     */
    public final BTreePage withEntry( ByteString key, ByteString data )
    {
        BufferTriple[] rec = new BufferTriple[1];
        rec[0] = tree.newEntry( key, key, data );
        return tree.newDataPage().createPage( 0, 0, rec[0].size(), 1, rec );
    }
    /**
     * Empty means entryCount exceeds dataSize, as in the free-page marker of count 1 and 0
     * bytes.
     */
    public final boolean isEmpty()
    {
        if( entryCount > dataSize ) {
            return true;
        }
        return false;
    }
    /**
     * Layout: head, tail, count and bytes as shorts, then the record data, then end offsets of all
     * records but the last (its end is dataSize), then one compressed-key length per record.
     * Entries are decoded only for a non-empty page.
     */
    public final BTreePage loadPage( BTreeFile f, int blockNumber )
    throws MailException
    {
        PageList page = this;
        f.seek( (long)blockNumber * tree.getDataPageSize() );
        page.headPage = f.readShort();
        page.tailPage = f.readShort();
        page.entryCount = f.readShort();
        page.dataSize = f.readShort();
        if( page.entryCount <= page.dataSize ) {
            page.entries = new BufferTriple[entryCount];
            int[] last_pos = new int[entryCount];
            int[] prefix_len = new int[entryCount];
            byte[] b = f.readBytes(page.dataSize);
            for( int i=0; i<entryCount-1; i++ ) {
                last_pos[i] = f.readShort();
            }
            last_pos[entryCount-1] = page.dataSize;
            for( int i=0; i<entryCount; i++ ) {
                prefix_len[i] = f.readByte();
            }
            int pos = 0;
            for( int i=0; i<entryCount; i++ ) {
                int len = prefix_len[i];
                byte[] kv = new byte[len];
                System.arraycopy( b, pos, kv, 0, len );
                byte[] fullKey;
                if( i == 0 ) {
                    fullKey = new byte[len];
                    System.arraycopy( kv, 0, fullKey, 0, len );
                } else {
                    // first byte is the length of the prefix shared with the previous key
                    fullKey = new byte[len + kv[0] - 1];
                    ByteString ks = fullKeyAt(i-1);
                    System.arraycopy( ks.data, 0, fullKey, 0, kv[0] );
                    System.arraycopy( kv, 1, fullKey, kv[0], len - 1 );
                }
                // The value runs from the end of the compressed key to this record's end offset.
                int valueLen = last_pos[i] - (pos + prefix_len[i]);
                byte[] value = new byte[valueLen];
                System.arraycopy( b, pos + prefix_len[i], value, 0, valueLen );
                pos = last_pos[i];
                entries[i] = tree.newEntry( tree.newRecordFromBytes( fullKey ), tree.newRecordFromBytes( kv ), tree.newRecordFromBytes( value ) );
            }
        }
        return this;
    }
    /**
     * Looks first in the tree's page table, then the index cache, then the file.
     */
    public final BTreePage loadPageAt( int blockNumber )
    throws MailException
    {
        PageList page = this;
        BTreePage pg = page.tree.getPageAt( blockNumber );
        if( pg == null ) {
            if( page.tree.getIndexCache() != null ) {
                pg = (BTreePage)page.tree.getIndexCache()
                    .readRecord( blockNumber, true );
            } else {
                pg = page.loadPage(page.tree.getIndexFile(), blockNumber);
            }
        }
        return pg;
    }
    public final BTreePage createPage( int headBlock, int tailBlock, int recordSize, int recordCount, BufferTriple[] r )
    {
        this.headPage = headBlock;
        this.tailPage = tailBlock;
        this.dataSize = recordSize;
        this.entryCount = recordCount;
        this.entries = new BufferTriple[recordCount];
        for( int i=0; i<recordCount; i++ ) {
            this.entries[i] = tree.newEntry(r[i].getFirst(),r[i].getSecond(),r[i].getThird());
        }
        this.dirty = true;
        return this;
    }
    public final void linkNext( int terminator, int redirect )
    throws MailException
    {
        this.headPage = redirect;
        this.dirty = true;
        this.makeRoom(terminator);
    }
    public final void linkPrev( int header, int link )
    throws MailException
    {
        this.tailPage = link;
        this.dirty = true;
        this.makeRoom(header);
    }
    public final void writeEntry( int blockNumber, BTreeFile f )
    throws MailException
    {
        // Same first-block rule as makeRoom.
        if( tree.getFirstBlock() != blockNumber && headPage == 0 ) {
            if( !isEmpty() ) {
                tree.setFirstBlock( blockNumber );
            }
        }
        // With an index cache the page is stored there instead of written.
        if( 0 < tree.getIndexCacheCount() ) {
            tree.getIndexCache().writeRecord( blockNumber, this );
        } else {
            writeTo( blockNumber, f );
        }
    }
    public void writeTo( int blockNumber, BTreeFile f )
    throws MailException
    {
        f.seek( (long)blockNumber * tree.getDataPageSize() );
        if( isEmpty() ) {
            // The empty template only carries the next link, big-endian in bytes 2 and 3: a tail
            // of 300 gives 1 and 44.
            byte[] b = tree.getEmptyIndexBits();
            b[2] = (byte)(tailPage/256);
            b[3] = (byte)(tailPage%256);
            f.writeBytes(b);
        } else {
            int[] last_pos = new int[entryCount];
            int[] prefix_len = new int[entryCount];
            int pos = 0;
            f.writeShort( headPage );
            f.writeShort( tailPage );
            f.writeShort( entryCount );
            f.writeShort( dataSize );
            for( int i=0; i<entryCount; i++ ) {
                f.writeBytes(compressedKeyAt(i).data); // compressed key
                f.writeBytes(getKeyAt(i).data); // value
                pos  = pos + (compressedKeyAt(i).data).length + (getKeyAt(i).data).length;
                last_pos[i] = pos;
                prefix_len[i] = (compressedKeyAt(i).data).length;
            }
            // The last end offset is not written; loadPage takes it from dataSize, so
            // dataSize must equal the written data length.
            for( int i=0; i<entryCount-1; i++ ) {
                f.writeShort( last_pos[i] );
            }
            for( int i=0; i<entryCount; i++ ) {
                f.writeByte( prefix_len[i] );
            }
        }
    }
    public final void appendEntry( int blockNumber, BTreeFile f )
    throws MailException
    {
        loadPage( f, blockNumber );
    }
    public final void write( int blockNumber, BTreeFile f )
    throws MailException
    {
        writeTo( blockNumber, f );
    }
    public final void saveNode( int blockNumber )
    throws MailException
    {
        makeRoom( blockNumber );
    }
    public final void deleteAt( int i )
    {
        deleteRecord( fullKeyAt( i ) );
    }
    public final boolean isLeaf()
    {
        return true;
    }
    public final ByteString getLowKey()
    {
        return firstFullKey();
    }
    public final ByteString getRecordAt( int i )
    {
        return fullKeyAt( i );
    }
}
