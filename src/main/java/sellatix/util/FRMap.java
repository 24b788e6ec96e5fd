package sellatix.util;

import java.util.HashMap;

/**
 * A two-way map: forwardMap holds reverse part to forward part, and reverseMap holds forward part
 * to reverse part. All access is synchronized on the instance.
 */
public class FRMap {
//	------------------------------	INSTANCE DATA MEMBERS
	private HashMap forwardMap = new HashMap();
	private HashMap reverseMap = new HashMap();

//	------------------------------	INSTANCE METHODS

	/**
	 * 	Puts the key r, value f into the map.
	 * @param  r - reverse part of the pair
	 * @param  f - forward part of the pair
	 */
	public synchronized void put ( Object r, Object f ) {
		// When r was already paired, its old forward part is dropped from reverseMap. For example
		// put(a,1) then put(a,2) leaves a->2 and 2->a only.
		reverseMap.remove( forwardMap.put( r, f ) );
		reverseMap.put( f, r );
	}

	/**
	 * 	Returns the forward info if the reverse is used as the key.
	 * 	Returns the reverse info if the forward is used as the key.
	 * @param  key - reverse or forward part of pair
	 */
	public synchronized Object get ( Object key ) {
       // containsKey is checked rather than testing get for null, so a key held in forwardMap
       // returns its value even when that value is null. Forward keys take precedence over reverse
       // keys.
       if ( forwardMap.containsKey(key) ) {
           return forwardMap.get(key);
       } else {
           return reverseMap.get(key);
       }
	}

	/**
	 * 	Removes all the pair contents for the given reverse key.
	 * @param  key - reverse part of the pair
	 */
	public synchronized void remove ( Object key ) {
		// Expects a reverse key; the pair is found through forwardMap.
		Object value = forwardMap.get( key );
		forwardMap.remove( key );
		reverseMap.remove( value );
	}

	/**
	 * 	Returns true if the key is found in either map, returns false if not found.
	 */
	public synchronized boolean containsKey ( Object key ) {
        return forwardMap.containsKey(key) || reverseMap.containsKey(key);
	}

	/**
	 * 	Returns the forward info for the given reverse key.
	 * @param  key - reverse part of the pair
	 */
	public synchronized Object getf ( Object key ) {
		return forwardMap.get( key );
	}

	/**
	 * 	Returns the reverse info for the given forward key.
	 * @param  key - forward part of the pair
	 */
	public synchronized Object getr ( Object key ) {
		return reverseMap.get( key );
	}
	
	/**
	 * 	Returns true if the key is found in the forward map, returns false if not found.
	 */
	public synchronized boolean containsKeyf ( Object key ) { return forwardMap.containsKey(key); }
	/**
	 * 	Returns true if the key is found in the reverse map, returns false if not found.
	 */
	public synchronized boolean containsKeyr ( Object key ) { return reverseMap.containsKey(key); }
}
