/*
 * Builds a cumulative points table for 60 grades from the curve 5n²-2n-2, scaled by 0.24 and
 * rounded up. It maps a point total to a grade by binary search. Grade icons are cut from a sprite
 * sheet and cached through CacheUtil.
 */
package braderix.im;

import android.graphics.Bitmap;

import braderix.pack.R;
import braderix.utils.CacheUtil;
import braderix.utils.ImageUtil;

public class GradeMgr {
	private static GradeMgr sInstance = new GradeMgr();
	private final int MAX_GRADE = 60;
	private int[] mGrades;
	private int[] mPoints;

	public static GradeMgr getInstance(){ 
		return sInstance;
	}

	public GradeMgr(){
		init();
	}
	
	private void init(){
		float fTotalExp = 0;
		
		mGrades = new int[MAX_GRADE];
		mPoints = new int[MAX_GRADE];
		
		// Example: for n=1 the step is 0.24, so both tables get 1. For n=2 the step is 3.36, so
		// mGrades gets 4 and the running total of 3.6 makes mPoints 4.
		for(int i =0; i < MAX_GRADE ; ++i){
			int nExp = nextGrade(i+1);
			float fExp = nExp * 0.24f;
			int nExpFloat = (int)fExp;
			if(fExp > nExpFloat){
				nExpFloat = (int)(fExp + 1.0f);
			}
			mGrades[i] = nExpFloat;
			
			fTotalExp += fExp;
			int nTotalExp = (int)fTotalExp;
			if(fTotalExp > nTotalExp){
				nTotalExp = (int)(fTotalExp + 1.0f);
			}
			mPoints[i] = nTotalExp;
		}
	}
	
	private int  nextGrade(int n){
		return n * 5 * n - n * 2 - 2;
	}
	
	/**
	 * mPoints[k] is the total needed for grade k+2. Example: 0 gives 1, 1 gives 2, 3 gives 2, 4
	 * gives 3, and negative input gives -1.
	 */
	public int getGradeFromPoint(int point){
		if(mPoints.length == 0 || point < 0){
			return -1 ;
		}else if( point == 0){
			return 1;
		}
		int hight = mPoints.length - 1, low = 0, middle = mPoints.length / 2;
		
		while(hight > low){
			if(mPoints[low] == point)
				return low + 2;
			if(mPoints[hight] == point)
				return hight + 2;
			if(mPoints[middle] == point)
				return middle + 2;
			
			if(point > mPoints[middle]){
				low = middle + 1;
				middle = (low + hight) / 2;
			}else{
				hight = middle - 1;
				middle = (low + hight) / 2;
			}
		}
		// After the loop, low is the nearest entry. Being below it means the grade just under it.
		if(mPoints[low] > point){
			return low + 1;
		}
		
		return low + 2;
	}
	
	// Cuts the icon for a grade out of a 5 x 9 sprite sheet.
	public Bitmap getGradeIconByGrade(int nGrade){
		Bitmap grade = CacheUtil.getGradeIcon(nGrade);

		if( grade == null){
			// The sheet holds 5×9 = 45 cells, so higher grades reuse the last one.
			if (nGrade >= 45)
				nGrade = 45;

			Bitmap bm = ImageUtil.readBitmap(R.drawable.usergrade);
			if(bm == null){
				return null;
			}
			int w = bm.getWidth();
			int h = bm.getHeight();
	
			int sWidth  = w / 5;
			int sHeight = h / 9;
	
			// Example: grade 12 is row 11/5 = 2 and column 11%5 = 1.
			int top  = (nGrade - 1) / 5 * sHeight;
			int left = (nGrade - 1) % 5 * sWidth;
			
			grade = Bitmap.createBitmap(bm, left, top, sWidth, sHeight);
			
			CacheUtil.putGradeIcon(nGrade, grade);
		}
		return grade;
	}
}
