/*
 * Decides whether a PCM frame is speech; isSpeach returns true for any frame, so every frame
 * counts as speech.
 */
package ElvoTra.Package;

import java.io.FileOutputStream;

public class XVAD {

	private double			_averagerEnergy = 1.0;	//全长各个颗粒的平均能量
	private boolean			_vadBefore		= false;//上一个颗粒的状态(判断是否存在噪音)
	private int				_processCount	= 0;	//处理帧数
	private int				_vadDelayCounter= 0;	//延迟计数器
	
	private FileOutputStream _fWrite = null;
	private FileOutputStream _fWrite2 = null;
	
	public boolean isSpeach(byte[] pcm){
		return true;
	}
}
