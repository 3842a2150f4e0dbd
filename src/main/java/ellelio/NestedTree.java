/*
 * Keeps values in a forest ordered by a containment test: each node's m_Nested list holds values
 * it contains, and its m_Next list holds its siblings. merge inserts one node at a time and moves
 * existing nodes under a newcomer that contains them. main runs merge on a series of strings with
 * substring as the test and prints each result.
 */
package ellelio;

public class NestedTree<T> {
  private T m_Value;
  private NestedTree<T> m_Nested;
  private NestedTree<T> m_Next;

  public T getValue() {
    return m_Value;
  }
  public NestedTree<T> getNext() {
    return m_Next;
  }
  public NestedTree<T> getNested() {
    return m_Nested;
  }

  /**
   * b must not be null, since its value is read at once. Example with substring containment: AB
   * with sibling C, merging ABC. ABC contains AB, so AB goes under ABC; C is then merged against
   * ABC, which also contains it and appends it after AB, giving ABC over AB and C.
   */
  public static <T> NestedTree<T> merge(NestedTree<T> a,NestedTree<T> b,Comparator<T> contains ) {
    if (a==null) return b;
    if (contains.contains(a.m_Value, b.m_Value)) {
      // a contains b
      a.m_Nested=merge(a.m_Nested, b, contains);
      return a;
    }
    if (contains.contains(b.m_Value, a.m_Value)) {
      // b contains a; a's siblings are merged again, so only those that b contains nest under it
      NestedTree<T> next=a.m_Next;
      a.m_Next=null;
      b.m_Nested=merge(b.m_Nested,a, contains);
      return merge(next, b, contains);
    }
    // Unrelated values travel down the sibling list and land at its end.
    a.m_Next=merge(a.m_Next,b,contains);
    return a;
  }

  public NestedTree<T> merge(NestedTree<T> other,Comparator<T> contains) {
    return merge(this, other, contains);
  }
  public NestedTree(T value) {
    m_Value=value;
  }
  interface Comparator<T> {
    public boolean contains( T what,T contains);
  }
  void print(String indent) {
    System.out.println(indent+"path="+m_Value);
    if (m_Nested!=null) {
      m_Nested.print(indent +"   ");
    }
    if (m_Next!=null) {
      m_Next.print(indent);
    }
  }
  void print() {
    System.out.println("-------------------------");
    print("");
  }
  static boolean contains(String a, String b) {
    return a.indexOf(b)>=0;
  }
  public static void main(String... args) {
	    NestedTree<String> xy=new NestedTree<String>("AB");
	    xy.print();
	    NestedTree<String> xx=new NestedTree<String>("C");
	    xy=xy.merge(xx,NestedTree::contains);
	    xy.print();
	    xx=new NestedTree<String>("ABC");
	    xy=xy.merge(xx,NestedTree::contains);
	    xy.print();
	    xx=new NestedTree<String>("A");
	    xy=xy.merge(xx,NestedTree::contains);
	    xy.print();
	    xx=new NestedTree<String>("D");
	    xy=xy.merge(xx,NestedTree::contains);
	    xy.print();
	    xx=new NestedTree<String>("ABCD");
	    xy=xy.merge(xx,NestedTree::contains);
	    xy.print();
	    xx=new NestedTree<String>("ABCDEF");
	    xy=xy.merge(xx,NestedTree::contains);
	    xy.print();
	    xx=new NestedTree<String>("EF");
	    xy=xy.merge(xx,NestedTree::contains);
	    xy.print();
	    	  }
  }
