/*
 * Keeps a synchronized first-in first-out list of strings; adding a string already queued does
 * nothing, and remove returns null when the list is empty.
 */
package org.apache.hadoop.dfs;

import java.util.ArrayList;

class Queue {

    private ArrayList<String> queue = new ArrayList();

    public synchronized void add( String lb ) {
	try {
	    if(!queue.contains(lb)){

		queue.add( lb );
	    }
	  }
	catch( Throwable t ) {
	 	t.printStackTrace();
	    }
    }

    public synchronized String remove() {
        if( ! queue.isEmpty() )
            return queue.remove( 0 );
        return null;
    }

    public synchronized int size() {
	return queue.size();
    }
}
