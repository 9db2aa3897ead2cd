/*
 * Averages the most recent values kept in a fixed-size ring buffer. With stability checking on,
 * the second value replaces the first when they differ by more than 10, and the average is 0 until
 * at least two values are held. For example, 100 then 150 leaves only 150; then 155 is kept and
 * the average is 152.5.
 */
package com.talnovik.panobike;

public class AverageRecentValue 
{
	// Variables
	private double[] mdArrValue = null ;	  
	private int miIndexForNewValue ;
	private int miCountValue ;
	private boolean mbVerifyStability ;
	
	/**
	 * iValueNum must be at least 1, or the first store into the array fails.
	 */
	public AverageRecentValue( int iValueNum, boolean bVerifyStability ) 
	{
		mdArrValue = new double[ iValueNum ] ;
		
		miIndexForNewValue = 0 ;	  
    	miCountValue = 0 ;
    	
    	mbVerifyStability = bVerifyStability ;
	}
	
	public void addNewValue( final double dNewValue )
	{
		if( mbVerifyStability == true )
		{
			if( miCountValue == 1 )
			{
				double dv = dNewValue - mdArrValue[0] ;		
				// Second value too far from the first one: the first one is not stable yet
				if( dv > 10 || dv < -10 )
				{
					// Replace this 
					mdArrValue[0] = dNewValue ;
					
					// Return directly
					return;					
				}										 
			}
		}							
		
		mdArrValue[miIndexForNewValue] = dNewValue ;  
	    miIndexForNewValue = (miIndexForNewValue+1) % mdArrValue.length ; 
	    
	    // The count stops at the buffer length. The sum over indices below the count therefore
	    // covers exactly the filled slots, since filling starts at index 0.
	    if( miCountValue < mdArrValue.length )
	    {
	    	miCountValue++ ;		    		    
	    }					
	}// addNewValue()
	
	public double getAverage() 
	{		
		double v = 0 ;
		
		if( mbVerifyStability == true && miCountValue <= 1 )
		{
			v = 0 ;
		}
		else
		{
			double dTotalValue = 0 ; 
			for( int i = 0 ; i < miCountValue ; ++i )
			{
				dTotalValue += mdArrValue[i] ;				
			}
			
			// Without stability checking and with no values, this is 0.0/0, which gives NaN.
			v = dTotalValue/miCountValue ;
		}		
		
		return v ;		
	}
	
	public void reset()
	{
		// Old values stay in the array but are hidden, because the count restarts at 0.
		miIndexForNewValue = 0 ;	  
    	miCountValue = 0 ;
	}

}
