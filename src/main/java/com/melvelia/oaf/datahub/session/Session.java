/*
 * Runs device requests one at a time. RequestData events from EventBus are queued, and each is
 * sent as a request frame. The device's ACK and then its response frame are awaited, an ACK is
 * written back, and a RespondData is posted with the payload and response code, or with empty
 * arrays on failure. Per request, a BehaviorSubject<LocalEvent> feeds state steps into doNext and
 * ends the request on completion or timeout, while receive_ack_timeout separately limits the wait
 * for the device ACK. Each send is retried up to TRY_TIMES times, the pid advances after each ACK
 * sent and each abandoned request, and the event handlers synchronize on the Session.
 */
package com.melvelia.oaf.datahub.session;

import com.melvelia.common.ByteUtils;
import com.melvelia.common.LogUtils;
import com.melvelia.oaf.datahub.aio.RSSI;
import com.melvelia.oaf.datahub.protocol.PackageUtils;
import com.melvelia.oaf.datahub.protocol.RequestData;
import com.melvelia.oaf.datahub.protocol.RespondData;
import com.melvelia.org.scf4a.EventRSSI;
import com.melvelia.org.scf4a.EventRead;
import com.melvelia.org.scf4a.EventWrite;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;

public class Session {

  /**
   * Steps pushed into subject. START sends the request, WAIT_ACK and WAIT_DATA only record timing,
   * and SEND_ACK and SEND_ACK_ERROR write the ACK back.
   */
  private enum LocalEvent {
    START, WAIT_ACK, WAIT_DATA, WAIT_ACK_ERROR, SEND_ACK_ERROR, SEND_ACK
  }

  private RSSI rssi;

  private byte[] instruction;
  private byte[] params;
  private byte[] respond;
  private byte[] respondcode;

  /**
   * ack_time holds the send-completion timestamp after WAIT_ACK and, when rssi is set, the elapsed
   * milliseconds until the ACK after WAIT_DATA.
   */
  private long data_time, ack_time;
  private int insovertime, step;

  private BehaviorSubject<LocalEvent> subject;

  /**
   * Used with TimeUnit.SECONDS, so it gives 30 seconds, for the subject recreated in L1ReadDone.
   */
  private final int SESSION_TIMEOUT_MS = 30;

  /**
   * Replaced per request in processHead; 2000 only applies until the first request.
   */
  private int REQUEST_ACK_TIMEOUT_MS = 2000;

  /**
   * Completing it before REQUEST_ACK_TIMEOUT_MS passes stops that timeout. doInit completes the
   * previous one so that a pending ACK timer from an earlier request cannot trigger a resend.
   */
  private AsyncSubject<LocalEvent> receive_ack_timeout = AsyncSubject.create();

  private int request_reentered;

  /**
   * Counts send attempts for the current request. It is set to TRY_TIMES once an ACK succeeds, so
   * any later doProcess call exceeds the limit and gives up instead of resending.
   */
  private int has_try_send;
  private final int TRY_TIMES = 3;
  /**
   * Pending 200 ms resend after a write failure, cancelled when a successful ACK arrives.
   */
  private Subscription subscription;
  private PackageUtils packageUtils;

  public Session() {

  }

  public void setPackageUtils(PackageUtils packageUtils) {
    this.packageUtils = packageUtils;
  }

  public void setRssi(RSSI rssi) {
    this.rssi = rssi;
  }

  /**
   * addPid keeps it in 0–255, and it is compared with the unsigned byte at index 7 of every
   * received frame.
   */
  private int pid = 0;
  private volatile boolean processing = false;
  private LinkedList<RequestData> fifo = new LinkedList<RequestData>();

  /**
   * Queues the request and starts it only when nothing is running; otherwise completion of the
   * current request calls processHead, which takes the next one.
   */
  public synchronized void onEventBackgroundThread(RequestData data) {
    fifo.add(data);
    if (subject == null || processing == false) {
      processHead();
    }
  }

  private synchronized void processHead() {
    RequestData data = fifo.poll();
    if (data == null) {
      processing = false;
    } else {
      processing = true;
      // doInit clears the fields and completes the previous ACK timer before the new request's
      // values are set.
      doInit();
      instruction = data.getInstruction();
      params = data.getParams();
      insovertime = data.getInsovertime();
      // Derives the ACK timeout from the request timeout: above 3000 ms it is a third, except
      // exactly 10000, which is kept whole. For example, 9000 gives 3000 and 2500 gives 2500.
      if (insovertime > 3000 && insovertime != 10000) {
        REQUEST_ACK_TIMEOUT_MS = insovertime / 3;
      } else {
        REQUEST_ACK_TIMEOUT_MS = insovertime;
      }

      LogUtils.debug("[{}]. receive Event: RequestData:{}.", step++,
          Arrays.toString(instruction));

      doProcess();
    }
  }

  private void doProcess() {
    // Counts this attempt; the fourth call for one request abandons it.
    has_try_send++;
    LogUtils.debug("doProcess pid {}, {}th times.", getPid(), has_try_send);
    if (has_try_send > TRY_TIMES) {
      // 无响应也要增加pid
      addPid();
      // An abandoned request still posts a RespondData with empty data and code so the requester
      // is answered, and then the next queued request starts.
      EventBus.getDefault().post(new RespondData(instruction, new byte[0], new byte[0]));
      has_try_send = 0;
      if (subject != null)
        subject.onCompleted();
      processHead();
      return;
    }

    // Seeding the subject with START makes subscribing run doNext(START) at once, which writes the
    // request frame.
    subject = BehaviorSubject.create(LocalEvent.START);

    // The timeout applies between successive state events, so insovertime limits each gap, not the
    // request as a whole.
    subject.asObservable().timeout(insovertime, TimeUnit.MILLISECONDS)
        .subscribe(new Action1<LocalEvent>() {
          @Override
          public void call(LocalEvent t) {
            LogUtils.trace("doNext:{}.", t);
            doNext(t);
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable e) {
            LogUtils.error("onError {}.", e.toString());

            // Only a timeout abandons the request here. The RuntimeExceptions that the retry paths
            // push into the subject are just logged, because those paths call doProcess
            // themselves.
            if (e instanceof TimeoutException) {
              has_try_send = 0;
              addPid();
              EventBus.getDefault().post(new RespondData(instruction, new byte[0], new byte[0]));
              processHead();
            }
          }
        }, new Action0() {

          @Override
          public void call() {
            LogUtils.debug("onComplete.");

            LogUtils.debug("Session instruction={},", instruction);
            LogUtils.debug("Session respond length={},", respond.length);
            // respond and respondcode were stored by L1ReadDone, or remain empty from doInit when
            // the request ended by a read cancel or the close-device ACK.
            EventBus.getDefault().post(new RespondData(instruction, respond, respondcode));
            processHead();
          }
        });
  }

  private void doInit() {

    has_try_send = 0;
    step = 0;
    request_reentered = 0;
    // Terminates the last ACK timer so it cannot fire into the new request.
    receive_ack_timeout.onCompleted();
    respond = new byte[0];
    respondcode = new byte[0];
    instruction = new byte[0];
    params = new byte[0];
  }

  private void doNext(LocalEvent e) {
    switch (e) {
    case START:
      // The current pid goes into the frame's tag byte, at index 7, which is where L1ReadDone
      // checks replies.
      byte[] data = packageUtils.genRequestData(getPid(), instruction, params);
      LogUtils.debug("[{}]. send data: \n{}", step++,
          ByteUtils.byteArray2HexStringWithSpace(data));
      EventBus.getDefault().post(new EventWrite.Data2Write(data, EventWrite.TYPE.Data));

      break;
    case SEND_ACK:
      sendACK(true);
      break;
    case SEND_ACK_ERROR:
      sendACK(false);
      break;

    case WAIT_ACK:
      // Taken when the request write completes, and turned into the elapsed ACK time at WAIT_DATA.
      ack_time = System.currentTimeMillis();
      break;
    case WAIT_DATA:
      if (rssi != null) {
        ack_time = System.currentTimeMillis() - ack_time;
        rssi.getRSSI();
      }
      break;

    default:
      break;
    }
  }

  public void onEventMainThread(EventRSSI event) {
    int rssi = event.getRssi();
    // Maps the reported RSSI onto a scale for logging: -70 gives 60 and -100 gives 0.
    int r = (rssi + 100) * 2;

    LogUtils.debug("{}/{}", ack_time, r);
  }

  public synchronized void onEventBackgroundThread(EventWrite.L2WriteDone e) {
    LogUtils.debug("[{}]. receive Event: L2WriteDone", step++);
    switch (e.type) {
    case Data:
      request_reentered++;

      // Once an ACK has moved the subject to WAIT_DATA, further write completions leave the state
      // and the timer alone.
      if (!subject.hasValue() || subject.getValue() != LocalEvent.WAIT_DATA) {
        subject.onNext(LocalEvent.WAIT_ACK);

        if (has_try_send <= TRY_TIMES) {

          LogUtils.debug("[{}]. start receive ack timer: {}ms", step++,
              REQUEST_ACK_TIMEOUT_MS);
          // A fresh AsyncSubject is created per send; completing it when the ACK arrives is what
          // stops this timer.
          receive_ack_timeout = AsyncSubject.create();

          receive_ack_timeout.asObservable()
              .timeout(REQUEST_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
              .subscribe(new Action1<LocalEvent>() {
                @Override
                public void call(LocalEvent t) {
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                  synchronized (Session.this) {
                    // On ACK timeout the subject is failed, so its handler only logs, and the
                    // request is sent again through doProcess.
                    subject.onError(new RuntimeException(
                        "Receive ACK timeout, try send again:" + has_try_send));
                    doProcess();
                  }
                }
              });
        } else {
          LogUtils.debug("[{}]. had receive ack ok, or last try!", step++);
        }
      }

      break;

    case Ack:
      // The ACK this side sent has been written, so the request is complete and onComplete posts
      // RespondData.
      subject.onCompleted();
      break;
    }
  }

  public synchronized void onEventBackgroundThread(EventWrite.L2WriteFail e) {
    LogUtils.debug("[{}]. receive Event: L2WriteFail, onCompleted", step++);
    // Fails the current subject and resends after 200 ms. The timer is kept in subscription so
    // that a successful ACK can cancel it.
    subject.onError(new RuntimeException(
        "L2WriteFail, try send again:" + has_try_send));

    subscription = Observable.timer(200, TimeUnit.MILLISECONDS)
        .subscribe(new Action1<Long>() {
          @Override
          public void call(Long t) {
            synchronized (Session.this) {
              doProcess();
            }
          }
        });
  }

  public synchronized void onEventBackgroundThread(EventRead.L1ReadCancel e) {
    subject.onCompleted();
  }

  public synchronized void onEventBackgroundThread(EventRead.L1ReadDone e) {
    byte[] buffer = e.getData();

    LogUtils.debug("receive msg package length = {}", buffer.length);

    // Frames under 10 bytes cannot hold the pid and status bytes, so they are dropped.
    if (buffer.length < 10) {
      return;
    }
    // The pid is compared unsigned, so pid 200 matches the received byte -56; a reply carrying any
    // other pid is ignored.
    if (pid != (buffer[7] & (0xff))) {
      LogUtils.error("pid {},recv pid {},recv err pid", pid, buffer[7]);
      return;
    }

    switch (buffer[4]) {
    case PackageUtils.MESSAGETYPE_ACK:

      // ACKs for another instruction are ignored.
      if (instruction[0] != buffer[5] || instruction[1] != buffer[6])
        return;

      LogUtils.debug("[{}]. receive ack: \n{}", step++,
          ByteUtils.byteArray2HexStringWithSpace(buffer));

      LogUtils.debug("[{}]. end receive ack timer completed", step++);
      // Stops the ACK timer and posts CancelWrite before the status is looked at.
      receive_ack_timeout.onCompleted();
      EventBus.getDefault().post(new EventWrite.CancelWrite());

      request_reentered--;

      LogUtils.debug("Received ACK Status: {} {}", (char) buffer[8],
          (char) buffer[9]);

      if (buffer[8] == PackageUtils.ERROR_SUCCESS[0]
          && buffer[9] == PackageUtils.ERROR_SUCCESS[1]) {
        has_try_send = TRY_TIMES;

        if (subscription != null && !subscription.isUnsubscribed()) {
          LogUtils.debug("取消重发");
          subscription.unsubscribe();
        }

        // 关闭设备指令收到ACK后不再等待回复,直接结束
        if (instruction[0] == PackageUtils.CMD_MANAGE_CLOSEDEVICE[0]
            && instruction[1] == PackageUtils.CMD_MANAGE_CLOSEDEVICE[1]) {
          subject.onCompleted();
        } else {
          subject.onNext(LocalEvent.WAIT_DATA);
        }
      } else {
        // An error status fails the subject and resends at once; doProcess counts the attempt.
        subject
            .onError(new RuntimeException("Receive ACK Error Status, try send again:" + has_try_send));
        doProcess();
      }

      break;

    case PackageUtils.MESSAGETYPE_RESPONSE:
      if (instruction[0] != buffer[5] || instruction[1] != buffer[6]) {
        LogUtils.error("recv err cmd");
        return;
      }

      // verifyFrame_new checks STX, the type and the trailing LRC.
      if (packageUtils.verifyFrame_new(buffer)) {
        // 先保存应答: 发出 ACK 后 onCompleted 会在写线程上立即投递 RespondData
        saveRespondData(packageUtils.extractRespondData(buffer));
        saveRespondCode(packageUtils.extractRespondcode(buffer));
        // A failed subject cannot take new events, so a new one seeded with SEND_ACK is created.
        // It writes the ACK on subscribe, keeps the same completion handling, and resends after a
        // 30-second gap timeout.
        if (subject.hasThrowable()) {
          subject = BehaviorSubject.create(LocalEvent.SEND_ACK);

          subject.asObservable().timeout(SESSION_TIMEOUT_MS, TimeUnit.SECONDS)
              .subscribe(new Action1<LocalEvent>() {
                @Override
                public void call(LocalEvent t) {
                  doNext(t);
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                  LogUtils.error("onError {}.", e.toString());

                  if (e instanceof TimeoutException) {
                    doProcess();
                  }
                }
              }, new Action0() {

                @Override
                public void call() {
                  LogUtils.debug("onComplete.");

                  LogUtils.debug("Session instruction={},", instruction);
                  LogUtils.debug("Session respond length={},", respond.length);
                  EventBus.getDefault().post(new RespondData(instruction, respond, respondcode));
                  processHead();
                }
              });
        } else {
          // SEND_ACK writes the ACK, and that write's completion then completes the subject.
          subject.onNext(LocalEvent.SEND_ACK);
        }
      } else {
        LogUtils.error("verifyFrame err");
        // A bad checksum is answered with the CRC-failure status; the subject stays open for a
        // resent response.
        subject.onNext(LocalEvent.SEND_ACK_ERROR);
      }

      break;

    default:
      break;

    }
  }

  /**
   * 保存返回响应码
   */
  private void saveRespondCode(byte[] data) {
    respondcode = data;
  }

  /**
   * 保存响应数据
   */
  private void saveRespondData(byte[] data) {
    respond = data;
  }

  private void sendACK(boolean condition) {

    // Reads pid before addPid so the ACK carries the pid of the response it answers.
    byte[] data = packageUtils.newRespondFrameACK_waitcmd(instruction, getPid(),
        condition);

    addPid(); // 发送ack之后，pid要改变一下

    LogUtils.debug("send ACK: \n{}.", ByteUtils.byteArray2HexStringWithSpace(data));
    // Written as type Ack so that its L2WriteDone completes the subject.
    EventBus.getDefault().post(new EventWrite.Data2Write(data, EventWrite.TYPE.Ack));
  }

  private synchronized byte getPid() {
    // Narrowed to a byte for the frame; pid 200 becomes -56 with the same bits.
    return (byte) pid;
  }

  private synchronized void addPid() {
    // Wraps from 255 back to 0.
    if (pid >= 0xff) {
      pid = 0x00;
    } else {
      pid++;
    }
  }

  /**
   * Drops queued requests and clears processing so the next RequestData starts immediately; pid
   * restarts at 0.
   */
  public void reSetMpos() {
    pid = 0;
    processing = false;
    fifo = new LinkedList<RequestData>();
    LogUtils.debug("reset Mpos restart!");
  }

}
