/*
 * Holds no state; the static factory returns a new instance, ignoring its argument.
 */
package ellelio;

public class Koe {
	private Koe(int v){
		
	}
	
	public static Koe Koe(int v){
		return new Koe(v);
	}
}
