/*
 * Declares two calls that switch automatic commentary on and off.
 */
package net.torverex.android.singlezone.library.service;

/**
 * 开启自动讲解
 */
public interface IAutoCommentaryService {
	
    void openAutoCommentary();
    
    void closeAutoCommentary();
    	
}
