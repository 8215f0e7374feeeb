package com.selvotro.comics.misc;

// Helper class for methods pairs such as enable/disable, start/stop, etc...
// As example, assume that method "a" enables some source before "b" is called,
// and method "b" disables it (method "b" should be called at the end of each
// execution of method "a" ). It is possible to call many "a()" times in a row
// (this can happen in case of nested calls), but it is required that each call of
// "a()" is followed by a call of "b()".
// If one of pairs enables something and secondary disables it then
// we have to use such helper class. It will perform necessary actions at the first
// call and then will ignore the subsequent ones but will keep track of number of nested calls.
// Finally, it will perform appropriate action when required number of nested calls is reached.
public abstract class MethodPairHandler {
	
	public MethodPairHandler() {
		callsCount = 0;		
	}
	
	// Need to be called first in pair
	public void enable() {
		// Only the call that takes the count from 0 to 1 runs onEnable, so nested enables cost
		// nothing extra.
		++callsCount;
		if (callsCount == 1)
			onEnable();
	}
		
	// Need to be called at end of execution of pair
	public void disable() {
		// Nothing stops the count going below zero; a disable without a matching enable skips
		// onDisable until as many enables balance it.
		--callsCount;
		if (callsCount == 0)
			onDisable();		
	}
	
	// Resets internal counter call of methods to zero
	public void reset() {
		// Neither hook runs here, so whatever onEnable set up stays active after a reset.
		callsCount = 0;
	}
	
	public int getCallsCount() {
		return callsCount;
	}
	
	public abstract void onEnable();
	public abstract void onDisable();
	
	private int callsCount;
}
