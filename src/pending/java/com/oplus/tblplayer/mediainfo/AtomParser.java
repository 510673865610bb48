/*
 * Walks the box (atom) tree of an MP4-style file through a SeekableByteChannel. getAtoms reads a
 * run of box headers between two offsets by seeking to each one, parsing a header from up to 16
 * bytes and then jumping ahead by that box's size. getChildAtoms applies this to a box body and
 * getRootAtoms to the whole channel, and the lookups match four-character codes on the results.
 * fetchBox loads one entire box into a ByteBuffer. All of these reads move the channel's position.
 */
package com.oplus.tblplayer.mediainfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

final class AtomParser {
    public static ByteBuffer fetchBox(SeekableByteChannel seekableByteChannel, Atom atom) throws IOException {
        long boxSize = atom.getHeader().getSize();
        // The box must fit in an int-sized buffer and must not run past the channel end: a
        // 500-byte box at offset 1000 in a 1200-byte channel is rejected.
        if (boxSize < 0 || boxSize > Integer.MAX_VALUE || boxSize > seekableByteChannel.size() - atom.getOffset()) {
            throw new IOException("Invalid box size.");
        }
        seekableByteChannel.position(atom.getOffset());
        // Reading starts at the box offset, so the returned buffer includes the box header.
        return NioUtil.fetchFromChannel(seekableByteChannel, (int) boxSize);
    }

    @Deprecated
    public static List<Atom> findAllBox(SeekableByteChannel seekableByteChannel, Atom atom, String str) throws IOException {
        // A dotted path such as "moov.trak" becomes one name per tree level, held in a mutable
        // list because findBox consumes and then restores it.
        ArrayList arrayList = new ArrayList(Arrays.asList(StringUtil.splitC(str, '.')));
        ArrayList arrayList2 = new ArrayList();
        findBox(seekableByteChannel, atom, arrayList, arrayList2);
        // No match gives null rather than an empty list.
        if (arrayList2.isEmpty()) {
            return null;
        }
        return arrayList2;
    }

    @Deprecated
    public static void findBox(SeekableByteChannel seekableByteChannel, Atom atom, List<String> list, Collection<Atom> collection) throws IOException {
        if (list.isEmpty()) {
            collection.add(atom);
            return;
        }
        // The first name is taken for this level, and a null entry matches every child.
        String remove = list.remove(0);
        for (Atom atom2 : getChildAtoms(seekableByteChannel, atom)) {
            if (remove == null || remove.equals(atom2.getHeader().getFourcc())) {
                findBox(seekableByteChannel, atom2, list, collection);
            }
        }
        // Putting the name back leaves the shared list intact for the next sibling branch and for
        // the caller, so the recursion depends on this restore.
        list.add(0, remove);
    }

    public static Atom findFirstAtom(String str, List<Atom> list) {
        for (Atom atom : list) {
            if (str.equals(atom.getHeader().getFourcc())) {
                return atom;
            }
        }
        return null;
    }

    @Deprecated
    public static Atom findFirstBox(SeekableByteChannel seekableByteChannel, Atom atom, String str) throws IOException {
        List<Atom> findAllBox = findAllBox(seekableByteChannel, atom, str);
        if (findAllBox == null || findAllBox.isEmpty()) {
            return null;
        }
        return findAllBox.get(0);
    }

    public static List<Atom> getAtoms(SeekableByteChannel seekableByteChannel, long offset, long length) throws IOException {
        long end = length + offset;
        seekableByteChannel.position(offset);
        ArrayList arrayList = new ArrayList();
        // The walk ends when the offsets reach the end or when no header can be parsed, and a
        // truncated trailing box is simply left out.
        while (offset < end) {
            seekableByteChannel.position(offset);
            Atom.Header readAtomHeader = Atom.readAtomHeader(NioUtil.fetchFromChannel(seekableByteChannel, 16));
            if (readAtomHeader == null) {
                break;
            }
            arrayList.add(new Atom(readAtomHeader, offset));
            offset += readAtomHeader.getSize();
        }
        return arrayList;
    }

    public static List<Atom> getChildAtoms(SeekableByteChannel seekableByteChannel, Atom atom) throws IOException {
        // Children start right after the parent's header and span its body size.
        return getAtoms(seekableByteChannel, atom.getOffset() + atom.getHeader().headerSize(), atom.getHeader().getBodySize());
    }

    public static Atom getMoov(SeekableByteChannel seekableByteChannel) throws IOException {
        return findFirstAtom("moov", getRootAtoms(seekableByteChannel));
    }

    public static List<Atom> getRootAtoms(SeekableByteChannel seekableByteChannel) throws IOException {
        return getAtoms(seekableByteChannel, 0L, seekableByteChannel.size());
    }
}
