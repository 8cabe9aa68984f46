package ib.rta.worker.helper;

/**
 * Throttles processing to m_lngTpm items per minute by sleeping until a batch should have
 * finished.
 */
public class TPMControl {
  private final long SECOND = 1000;
  private final long MINUTE = SECOND*60;
  
  private long m_lngProcessStart = 0;// 레포트 처리 시작 시간.
  private long m_lngNextSleepPoint = 0;// 쉬어야 하는 시간
  private long m_lngTpm = 0;
  
  public TPMControl(long tpm) {
    m_lngTpm = tpm;
  }
  
  // 쉬어야 하는지 점검하여 쉰다 !!
  public void controlTPM() {
    long currentTime = System.currentTimeMillis();
    long sleepTime = m_lngNextSleepPoint-currentTime;

    if (sleepTime>0) {
      // An interrupt only cuts the sleep short; the interrupt flag is not restored.
      try {Thread.sleep(sleepTime);} catch (InterruptedException e) {}
    }
  }
  
  public void notifyStartTPM() {
    m_lngProcessStart = System.currentTimeMillis();
  }
  
  public void notifyCommitTPM(int processCount) {
    long processTime = (System.currentTimeMillis()-m_lngProcessStart);
    // For example, m_lngTpm 600 and 100 items give 10000 ms. If the batch took 4000 ms, the next
    // sleep point is 6000 ms ahead.
    long expetedProcessTime = (long)(MINUTE*(processCount/(double)(m_lngTpm)));
    
    m_lngNextSleepPoint = System.currentTimeMillis() + (expetedProcessTime - (processTime));
  }

  /**
   * Zero or a negative value means no throttling.
   */
  public boolean useTPM() {
    if (m_lngTpm>0)
      return true;
    else
      return false;
  }
}
