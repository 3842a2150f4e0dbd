package ellelio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Containment nests a value under its container; unrelated values stay siblings. */
class NestedTreeTest {
	@Test
	void mergeNestsContainedValues() {
		NestedTree.Comparator<String> c = (a, b) -> a.contains(b);
		NestedTree<String> t = new NestedTree<>("AB");
		for (String s : new String[] { "C", "ABC", "D", "A" })
			t = t.merge(new NestedTree<>(s), c);
		// ABC { AB { A }, C }, D
		assertEquals("ABC", t.getValue());
		assertEquals("AB", t.getNested().getValue());
		assertEquals("A", t.getNested().getNested().getValue());
		assertEquals("C", t.getNested().getNext().getValue());
		assertNull(t.getNested().getNext().getNext());
		assertEquals("D", t.getNext().getValue());
		assertNull(t.getNext().getNested());
		assertNull(t.getNext().getNext());
		// a new container takes only the siblings it contains: AB, X + ABC gives X, ABC { AB }
		t = new NestedTree<>("AB").merge(new NestedTree<>("X"), c).merge(new NestedTree<>("ABC"), c);
		assertEquals("X", t.getValue());
		assertNull(t.getNested());
		assertEquals("ABC", t.getNext().getValue());
		assertEquals("AB", t.getNext().getNested().getValue());
		assertNull(t.getNext().getNested().getNext());
	}
}
