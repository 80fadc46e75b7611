/*
 * Runs a hierarchical state machine whose states are methods, found by reflection, that take an
 * Event and return a StateHandler. An empty handler means the event was handled; any other handler
 * is the parent that gets the event next. currentState holds the active leaf, and originState
 * holds the state now processing an event. smDispatchEvent sets originState and walks it upward. A
 * handler that calls xitionTo therefore exits from the leaf up to originState, then up to the
 * least common ancestor, and enters down to the target. smInit must run after construction, and
 * smTerm resets both fields so smInit can run again.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract class HSMBase {
	private static final Logger log = Logger.getLogger(HSMBase.class);
	
	/**
	 * The base s_top method, found by reflection. It returns an empty handler for every event, so
	 * it ends any walk up the parent chain. The field is null only if the lookup fails.
	 */
	static final Method S_TOP = getSTop();
	/**
	 * User event codes start here so they stay clear of the internal codes 1 to 4 below.
	 */
	static final int USER_BASE = 5;
	static final int SE_INIT = 1;
    static final int SE_ENTRY = 2;
    static final int SE_EXIT = 3;
    /**
     * Asks a state for its parent; xitionTo, isInState and smTerm use it to climb the hierarchy.
     */
    private static final int SE_ELICIT_PARENT = 4;
	
	/**
	 * Carries an event code and a free-text tag naming the caller; the flag fields appear only in
	 * the string forms here.
	 */
	static class Event {
	    public Event(int _event, String _tag) {
	        event = _event;
	        tag = _tag;
	    }
	
	    @Override
		public String toString() {
	        StringBuilder s = new StringBuilder();
	        s.append(HSMSync.eventName(event)).
	        append(" (").append(event).append(") (").append(tag).append(")");
	        // The flags print as one group, so juggled and delayed by 30 seconds gives " (JD30)".
	        // Nothing is added when no flag is set.
	        if( juggled || delayed || postponed ) {
	            s.append(" (");
	            if( juggled )
	                s.append('J');
	            if( postponed )
	                s.append('P');
	            if( delayed ) {
	                s.append('D').append(delaySecs);
	            }
	            s.append(")");
	        }
	        return s.toString();
	    }
	    /**
	     * Same flag suffix as toString, but without the event name or code.
	     */
	    public String detailsString() {
	        StringBuilder s = new StringBuilder();
	        s.append(tag);
	        if( juggled || delayed || postponed ) {
	            s.append(" (");
	            if( juggled )
	                s.append('J');
	            if( postponed )
	                s.append('P');
	            if( delayed ) {
	                s.append('D').append(delaySecs);
	            }
	            s.append(")");
	        }
	        return s.toString();
	    }
	    int event;
	    String tag;
	    boolean juggled;
	    String juggler;
	    int juggleCount;
	    boolean postponed;
	    boolean delayed;
	    int delaySecs;
	}

	/**
	 * Wraps one state method. A null method is the empty handler, which serves both as the handled
	 * reply and as the end of a parent chain.
	 */
	static class StateHandler {
	    private Method memberFunc;
	    /**
	     * Only the first method given is kept; calling with no argument gives the empty handler.
	     */
	    public StateHandler( Method... mfp ) {
	        if( mfp == null || mfp.length == 0 )
	            memberFunc = null;
	        else
	            memberFunc = mfp[0];
	    }
	    public StateHandler(StateHandler other) {
	        memberFunc = other.memberFunc;
	    }
	    /**
	     * Always returns a fresh handler so that callers never alias this one. If the handler
	     * throws, it is logged and thrown on, as it has neither handled the event nor made an
	     * initial transition.
	     */
	    public StateHandler execute(HSMBase obj, Event e) {
	        StateHandler result = new StateHandler();
	        try {
	            if (memberFunc != null) {
	                // The state method must return a StateHandler; only its method is copied into
	                // the fresh result, not the returned object itself.
	                result.assignFrom((StateHandler) memberFunc.invoke(obj, e));
	            }
	        } catch (IllegalAccessException iae) {
	            log.error("HSMBase.StateHandler.execute got exception", iae);
	        } catch (InvocationTargetException ite) {
	            log.error("HSMBase.StateHandler.execute got exception", ite);
	            // The state's own exception becomes the cause, not the reflection wrapper.
	            throw new RuntimeException(ite.getCause());
	        }
	        return result;
	    }
	    public final boolean isNotNull() {
	        return memberFunc != null;
	    }
	    /**
	     * Compares the wrapped methods by reference and also accepts a bare Method, so
	     * handler.equals(S_TOP) works; two empty handlers are equal.
	     */
	    @Override
		public boolean equals(Object rhs) {
	        boolean result = false;
	        if( this == rhs )
	            result = true;
	        else {
	            if( rhs == null )
	                result = false;
	            else {
	                if( rhs instanceof StateHandler )
	                    result = (memberFunc == ((StateHandler)rhs).memberFunc);
	                else if( rhs instanceof Method )
	                    result = (memberFunc == (Method)rhs);
	                else
	                    result = false;
	            }
	        }
	        return result;
	    }
	    public Method getMethod() {
	        return memberFunc;
	    }
	
	    public StateHandler assignFrom( Method m ) {
	        memberFunc = m;
	
	        return this;
	    }
	    public StateHandler assignFrom( StateHandler sh ) {
	        memberFunc = sh.memberFunc;
	
	        return this;
	    }
	    @Override
		public String toString() {
	        return memberFunc == null ? "S_TOP" : memberFunc.getName();
	    }
	}

	final StateHandler currentState = new StateHandler(); // pointer to the current leaf state

	private final StateHandler originState = new StateHandler(); // source of event processing

	private final StateHandler initialState = new StateHandler(); // as passed into the constructor; needed for SM reset

	/**
	 * Starts at S_TOP, with the given handler as both the origin and the saved initial state;
	 * smInit then runs that handler's INIT to pick the real starting leaf.
	 */
	HSMBase(StateHandler initialHandler) {
	    currentState.assignFrom(S_TOP);
	    originState.assignFrom( initialHandler );
	    initialState.assignFrom( initialHandler );
	}

	/**
	 * Sets the leaf without any exit or entry actions; the INIT loops in smInit and xitionTo rely
	 * on this to descend one level per pass.
	 */
	void initialXitionTo(StateHandler handlerDestState) {
	    currentState.assignFrom(handlerDestState);
	}

	/**
	 * Must be called while an event is being dispatched, since it exits from the leaf up to
	 * originState, the state that took the event. The destination is matched against originState
	 * in a fixed order of cases before a general search for the least common ancestor.
	 */
	void xitionTo(StateHandler handlerDestState) {
	    // Records the destination and its ancestors below the common ancestor, innermost at index
	    // 1. Index 0 stays null and is never entered, so at most six levels fit.
	    StateHandler[] activationStateArray = new StateHandler[7];
	    int arrayIndex = 0;

	    StateHandler handlerTemp = new StateHandler();
	    StateHandler originStateParent = new StateHandler();
	    StateHandler destStateParent = new StateHandler();

	    boolean foundLeastCommonAncestor = false;

	    // step 1. From current state up till to the orign state, exit all state handlers that has been activated
	    handlerTemp.assignFrom(currentState);
	    while (!handlerTemp.equals(originState)) {
	          StateHandler handlerParent = new StateHandler(handlerTemp.execute(this, new Event(SE_EXIT,"xitionTo")));  // need new else we modify currentState!
	          // A non-empty reply to EXIT is taken as the parent; otherwise the parent is asked
	          // for explicitly.
	          if (handlerParent.isNotNull()) {
	                handlerTemp.assignFrom(handlerParent);
	     }
	          else {
	                handlerTemp.assignFrom(handlerTemp.execute(this, new Event(SE_ELICIT_PARENT,"xitionTo")));
	          }
	    }

	    activationStateArray[arrayIndex++] = null;
	    // Index 1 always holds the destination, and arrayIndex now points at it.
	    activationStateArray[arrayIndex] = new StateHandler(handlerDestState);

	    // step 2. Important questions
	    if (originState.equals(handlerDestState)) {
	        // Self-transition: the origin is exited and, with arrayIndex still at 1, re-entered as
	        // the destination.
	        originState.execute(this, new Event(SE_EXIT,"xitionTo"));
	        foundLeastCommonAncestor = true;
	    }

	    if (!foundLeastCommonAncestor) {
	    	// assign into a separate handler, else we modify handlerDestState below
	        destStateParent.assignFrom(handlerDestState.execute(this, new Event(SE_ELICIT_PARENT,"xitionTo")));
	        // The destination is a direct child of the origin, so nothing is exited and only the
	        // destination is entered.
	        if (originState.equals(destStateParent)) {
	            foundLeastCommonAncestor = true;
	        }
	    }

	    if (!foundLeastCommonAncestor) {
	       originStateParent.assignFrom(originState.execute(this, new Event(SE_ELICIT_PARENT,"xitionTo")));
	       // Siblings under one parent: the origin is exited and the destination entered.
	       if (originStateParent.equals(destStateParent)) {
	            originState.execute(this, new Event(SE_EXIT,"xitionTo"));
	            foundLeastCommonAncestor = true;
	       }
	    }

	    if (!foundLeastCommonAncestor) {
	       if (originStateParent.equals(handlerDestState)) {
	          originState.execute(this, new Event(SE_EXIT,"xitionTo"));
	          // The destination is the origin's parent and is already active, so arrayIndex drops
	          // to 0 and no entry runs.
	          arrayIndex--;
	          foundLeastCommonAncestor = true;
	      }
	    }

	    // step 3. Find least common ancestor by looking up stack
	    if (!foundLeastCommonAncestor) {
	    	// Records the destination's ancestors upward until the origin is met. For example,
	    	// with origin A and destination D whose parent P has parent A, the walk stops with P
	    	// at index 2, so P and then D are entered and nothing is exited.
	    	arrayIndex++;
	        activationStateArray[arrayIndex] = new StateHandler(destStateParent);
	        handlerTemp.assignFrom(destStateParent.execute(this, new Event(SE_ELICIT_PARENT,"xitionTo")));

	        // The loop ends at an empty handler when the origin is not an ancestor of the
	        // destination.
	        while ( handlerTemp.isNotNull() ) {
	           if (originState.equals(handlerTemp)) {
	               foundLeastCommonAncestor = true;
	               break;
	           } else {
	        	   arrayIndex++;
	        	   activationStateArray[arrayIndex] = new StateHandler(handlerTemp);
	        	   handlerTemp.assignFrom(handlerTemp.execute(this, new Event(SE_ELICIT_PARENT,"xitionTo")));
	           }
	        }
	    }

	    // step 4. Else, find least common ancestor looking down
	    if (!foundLeastCommonAncestor) {
	        // step 5. From originState, we need to exit all state handlers that are active.
	        originState.execute(this, new Event(SE_EXIT,"xitionTo"));

	        int i;
	        // Looks for the origin's parent among the recorded ancestors. A hit at index i means
	        // the entries below i are entered, so arrayIndex becomes i - 1.
	        for (i=arrayIndex; i>0; i--) {
	            if ( originStateParent.equals(activationStateArray[i])) {
	                foundLeastCommonAncestor = true;
	                arrayIndex = i - 1;
	                break;
	            }
	        }
	    }

	    if (!foundLeastCommonAncestor) {
	        // Climbs from the origin's parent, exiting each state until one appears in the
	        // recorded path.
	        handlerTemp = new StateHandler(originStateParent);
	        while( handlerTemp.isNotNull()) {
	            int i;
	            for (i=arrayIndex; i>0; i--) {
	                    if ( handlerTemp.equals(activationStateArray[i])) {
	                        foundLeastCommonAncestor = true;
	                        arrayIndex = i - 1;
	                        break;
	                    }
	            }
	            if (foundLeastCommonAncestor)
	                break;
	            else {
	                 handlerTemp.execute(this, new Event(SE_EXIT,"xitionTo"));
	                 handlerTemp.assignFrom(handlerTemp.execute( this, new Event(SE_ELICIT_PARENT,"xitionTo")));
	            }
	        }
	    }

	    // step 6. Transition to the leaf state, and from parent up to the state.
	    if (foundLeastCommonAncestor)
	    {
	    	// Enters from the outermost recorded state down to the destination at index 1.
	    	while( arrayIndex > 0 ) {
	    		activationStateArray[arrayIndex--].execute( this, new Event(SE_ENTRY,"xitionTo"));
	    	}

	        currentState.assignFrom(handlerDestState);

	        // Repeats while INIT replies with initTransitioned. Each pass copies the new leaf set
	        // by initialXitionTo into handlerDestState, which is the caller's own object, and then
	        // enters it.
	        while( handlerDestState.execute( this, new Event(SE_INIT,"xitionTo")).equals(initTransitioned) ) {
	            handlerDestState.assignFrom(currentState);
	            handlerDestState.execute(this, new Event(SE_ENTRY,"xitionTo"));
	        }
	    }
	}

	// Handlers

	private static class StateHandlers {
	    public static StateHandler eventHandled = new StateHandler();
	    /**
	     * Both names refer to one empty handler, and equals compares only the method, so any empty
	     * reply matches either name.
	     */
	    public static StateHandler initTransitioned = eventHandled;
	}

	static final StateHandler eventHandled = StateHandlers.eventHandled;
	static final StateHandler initTransitioned = StateHandlers.initTransitioned;


	/**
	 * Root of every hierarchy: it returns an empty handler for all events, which ends dispatch and
	 * every upward walk.
	 */
	protected StateHandler s_top(Event event) {
	    return new StateHandler();
	}

	protected abstract StateHandler callMemberFunction(Method m, HSMBase.Event e, HSMBase obj);

	/**
	 * Walks from the leaf up through the parents. The result is true when state is the leaf or an
	 * ancestor, and false when the chain runs out first.
	 */
	boolean isInState(StateHandler state) {
	    boolean result = true;

	    StateHandler handlerTemp = new StateHandler(currentState);
	    while( handlerTemp.isNotNull()) {
	        if( handlerTemp.equals(state))
	            break;

	        handlerTemp.assignFrom(handlerTemp.execute( this, new Event(SE_ELICIT_PARENT,"isInState")));
	    }
	    if( !handlerTemp.isNotNull() )
	        result = false;

	    return result;
	}

	/**
	 * Passes the event upward from the leaf, with each non-empty reply naming the next state to
	 * try, until one reply is empty. originState tracks the state at work so xitionTo can use it.
	 */
	void smDispatchEvent(Event event) {
	    log.info("----- sm go ----");
	    originState.assignFrom(currentState);
	    do {
	        originState.assignFrom(originState.execute(this, event));
	    } while ( originState.isNotNull());
	    log.info("----- sm done ----");
	}

	void smInit() {
	    // run the origin state's INIT, then enter and init nested states while they keep transitioning
	        StateHandler handlerTemp = new StateHandler();

	        originState.execute(this, new Event(SE_INIT,"smInit"));
	        currentState.execute(this, new Event(SE_ENTRY,"smInit"));
	        while( currentState.execute(this, new Event(SE_INIT,"smInit")).equals( initTransitioned)) {
	            originState.assignFrom(currentState);
	            currentState.execute(this, new Event(SE_ENTRY,"smInit"));
	        }
	}

	/**
	 * Exits every state from the leaf to the root, then restores the constructor's starting point
	 * so smInit can run again.
	 */
	protected void smTerm() {
	        StateHandler handlerTemp = new StateHandler(currentState);

	        while( handlerTemp.isNotNull()) {
	            handlerTemp.execute(this, new Event(SE_EXIT,"smTerm") );
	            handlerTemp.assignFrom(handlerTemp.execute(this, new Event(SE_ELICIT_PARENT,"smTerm")));
	        }

	        currentState.assignFrom(S_TOP);
	        originState.assignFrom(initialState);
	}

	void smUnhandledEventHook(Event event) {
	    // clientObjectName stays null until setHSMClientNameTo is called.
	    log.warn("Unhandled event %s in %s -- silently ignored...", event, clientObjectName);
	    }

	private String clientObjectName;
	void setHSMClientNameTo(String name) { clientObjectName = name; }

	/**
	 * A missing method leaves S_TOP null rather than failing class initialization.
	 */
	private static Method getSTop() {
	    Method mf = null;
	    try {
	        mf = HSMBase.class.getDeclaredMethod("s_top", HSMBase.Event.class);
	    }
	    catch (NoSuchMethodException nsme) {
	    }
	    return mf;
	}
}
