/*
 * Runs background feature-collection loops for the strategies in a collection strategy document,
 * and stops them when the document is replaced or all work is withdrawn. replaceTasks holds the
 * lock while it bumps the shared generation, resets the strategy executor and cancels the previous
 * owner's tagged strategy calls. It then filters each strategy and passes the survivors to
 * scheduleStrategy, which submits a runCycles loop to TaskDispatcher. Each loop calls isCurrent
 * before and after every sleep and every collection, so a generation bump or an entry in
 * cancelledKeys stops it at its next checkpoint. Collected JSON is handed to the owner's
 * ReportWorkflow, and each cycle that collected anything asks that workflow to flush its pending
 * batch.
 */
package collect.schedule;

import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategy;
import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategyDocument;
import com.veltavia.sdk.collect.strategy.model.FsFeatureCollectionSpec;
import com.veltavia.sdk.collect.strategy.model.FsSchedule;
import com.veltavia.sdk.collect.strategy.model.FsScheduleConfig;
import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.logging.FSLogger;

import app.network.ReportWorkflow;
import app.network.ReportWorkflow.WorkflowTask;

import app.upload.V2NetClient;

import device.probe.FeatureCollector;
import device.probe.FeatureKeys;

import executor.TaskDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;

/**
 * 动态策略采集的调度引擎：以代号（{@link #generation}）与取消表（{@link #cancelledKeys}）管理各策略的后台采集循环，
 * 并在替换 / 取消时断开当前 owner 发出的策略请求。
 */
public final class StrategyScheduler {
  /** 调度 token 的最小面；注册路径实现为 {@link WorkflowTask}。 */
  public interface ScheduleToken {}

  /** 调度生命周期互斥锁：串行化 replace / cancel。 */
  public final Object lock = new Object();
  /** 全局代计数器：每次 replace / cancel 自增；worker 比对代号，不一致即退出。 */
  public final AtomicLong generation = new AtomicLong(0);
  /** 已取消的调度键：worker 在各检查点命中即退出。 */
  public final Set<String> cancelledKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  /** 多轮周期策略（间隔 > 0 且 maxRuns > 1）的调度键。 */
  public final HashSet<String> runningKeys = new HashSet<String>();
  /** 当前生效的调度 owner。 */
  public ScheduleToken owner;

  /** 为单条策略提交后台采集循环；返回是否被执行器接受。 */
  public final boolean scheduleStrategy(final String scheduleKey, final long generation,
                                   final long cycleStartedAtMs, final VeltaViaConfig config,
                                   final String trustLevel, final FsCollectionStrategy strategy,
                                   final List<FsFeatureCollectionSpec> featureSet, final FsSchedule schedule,
                                   final ScheduleSpec spec, final WorkflowTask task) {
    // 类型 2（周期）以间隔作为首次延迟，其余类型取 delayMs。
    final long initialDelayMs = spec.type == 2 ? spec.periodMs : spec.delayMs;
    // Per-cycle collection count taken from the strategy's report policy; runCycles stops a cycle
    // after this many collections even when maxRuns has not been reached.
    final int cycleBatchSize = StrategyMapper.reportPolicyOf(strategy).batchSize;
    // 当前时间加延迟溢出时钳到 Long.MAX_VALUE。
    final long nowMs = System.currentTimeMillis();
    // The guard only matters for positive delays. Example: nowMs = 1000 and initialDelayMs = 5000
    // gives 6000. A value that would pass Long.MAX_VALUE is pinned there instead of wrapping
    // negative. This value is used only as the first cycle's scheduled time in the lag log.
    final long nextAtMs = (initialDelayMs > 0 && nowMs > Long.MAX_VALUE - initialDelayMs)
        ? Long.MAX_VALUE : nowMs + initialDelayMs;
    // Total number of collections across all cycles; if it is zero or less, runCycles returns
    // after the initial delay without collecting.
    final int maxRuns = spec.maxRuns;
    final FsScheduleConfig scheduleConfig = strategy.scheduleConfig;
    // Logs the raw schedule fields next to the values StrategyMapper resolved, so the choice of
    // delay and interval can be traced from the logs alone.
    FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_schedule_resolve result=success"
        + " strategyCode=" + orDash(strategy.strategyCode)
        + " strategyVersion=" + orDash(strategy.strategyVersion)
        + " rawScheduleType=" + orDash(strategy.scheduleType)
        + " rawInitialDelay=" + (schedule.initialDelaySeconds != null ? schedule.initialDelaySeconds : "-")
        + " rawInitialDelayMs=" + (schedule.initialDelayMs != null ? schedule.initialDelayMs : "-")
        + " rawDelayMs=" + (schedule.delayMs != null ? schedule.delayMs : "-")
        + " rawIntervalSeconds=" + (schedule.intervalSeconds != null ? schedule.intervalSeconds : "-")
        + " rawPeriodicIntervalMs=" + (schedule.periodicIntervalMs != null ? schedule.periodicIntervalMs : "-")
        + " rawScheduleConfigDelayMs=" + (scheduleConfig != null && scheduleConfig.delayMs != null ? scheduleConfig.delayMs : "-")
        + " rawScheduleConfigIntervalSeconds=" + (scheduleConfig != null && scheduleConfig.intervalSeconds != null ? scheduleConfig.intervalSeconds : "-")
        + " resolvedType=" + ScheduleTypeNames.typeName(spec.type)
        + " resolvedInitialDelayMs=" + initialDelayMs
        + " resolvedIntervalMs=" + spec.periodMs
        + " firstDelaySource=" + firstDelaySource(spec, strategy)
        + " resolvedAtMs=" + nowMs
        + " nextCollectAtMs=" + nextAtMs);
    FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=success"
        + " strategyCode=" + orDash(strategy.strategyCode)
        + " strategyVersion=" + orDash(strategy.strategyVersion)
        + " scheduleType=" + ScheduleTypeNames.typeName(spec.type)
        + " initialDelayMs=" + initialDelayMs
        + " intervalMs=" + spec.periodMs
        + " maxRuns=" + maxRuns
        + " keyCount=" + featureSet.size());
    // The runnable captures the generation snapshot passed in by replaceTasks, not the live field,
    // so runCycles can detect a later replace or cancel by comparing the two.
    final boolean accepted = TaskDispatcher.INSTANCE.runStrategy(scheduleKey, new Runnable() {
      @Override public void run() {
        runCycles(initialDelayMs, generation, scheduleKey, nextAtMs, maxRuns, spec, strategy,
            cycleBatchSize, cycleStartedAtMs, schedule, config, trustLevel, featureSet, task);
      }
    });
    // The key remains cancelled until the next replaceTasks or cancelAll clears the set.
    if (!accepted) {
      // 未被执行器接受：标记该键为已取消。
      cancelledKeys.add(scheduleKey);
    }
    // replaceTasks folds this result into its own return value with a logical AND.
    return accepted;
  }

  // ---------------------------------------------------------------------------
  // 核心调度（register / replace / cancel）
  // ---------------------------------------------------------------------------

  /** 撤销全部策略：自增代号、清空取消表与周期键表、重置策略执行器，并取消 owner 发出的策略请求后清除 owner。 */
  public final void cancelAll() {
    // Holding the same lock as replaceTasks and allRunningStrategiesAlive keeps owner, runningKeys
    // and the generation bump consistent with one another.
    synchronized (lock) {
      // Every loop holds an older snapshot from now on, so each exits at its next isCurrent check.
      generation.incrementAndGet();
      // Clearing is harmless because the generation bump has already invalidated every loop the
      // cancelled keys referred to.
      cancelledKeys.clear();
      runningKeys.clear();
      // Any loop that survives the reset still fails its next isCurrent check, because the
      // generation has already moved.
      TaskDispatcher.INSTANCE.resetStrategyExecutor();
      // owner is only ever assigned from the task argument of replaceTasks, which is why the cast
      // to WorkflowTask holds.
      if (owner != null) {
        // 只取消带策略请求标记的排队 / 运行中调用。
        final V2NetClient netClient = ((WorkflowTask) owner).workflow.netClient;
        // The tag lookup returns null for requests without a RequestTag, so non-strategy traffic
        // on the same OkHttp client is left alone. Cancelling makes those calls fail with an
        // IOException in their callers.
        for (Call call : netClient.httpClient.dispatcher().queuedCalls()) {
          final V2NetClient.RequestTag tag = call.request().tag(V2NetClient.RequestTag.class);
          if (tag != null && tag.strategyRequest) {
            call.cancel();
          }
        }
        // Running calls are scanned after queued ones. This catches calls that were already in
        // flight, not only calls still waiting for a connection.
        for (Call call : netClient.httpClient.dispatcher().runningCalls()) {
          final V2NetClient.RequestTag tag = call.request().tag(V2NetClient.RequestTag.class);
          if (tag != null && tag.strategyRequest) {
            call.cancel();
          }
        }
      }
      // With owner null, a second cancelAll skips the network cleanup until replaceTasks installs
      // a new owner.
      owner = null;
    }
  }

  /**
   * 以新的策略文档替换当前全部任务：自增代号、重置策略执行器、取消旧 owner 的策略请求，
   * 再逐条校验并调度新策略。返回所有已调度策略是否都被执行器接受。
   */
  public final boolean replaceTasks(final VeltaViaConfig config, final String trustLevel,
                               final FsCollectionStrategyDocument configDoc,
                               final String currentTrustLevel, final WorkflowTask task) {
    synchronized (lock) {
      // This local shadows the field. It is the snapshot given to every loop scheduled by this
      // call, and it is logged as sessionToken.
      final long generation = this.generation.incrementAndGet();
      // 记录重置执行器前后调用线程的中断状态，用于诊断重置是否中断了调用线程自身。
      final Thread callerThread = Thread.currentThread();
      // The interrupt flag is sampled before and after the reset. A false-to-true change shows
      // that the reset interrupted the calling thread itself.
      final boolean interruptedBeforeCancel = callerThread.isInterrupted();
      TaskDispatcher.INSTANCE.resetStrategyExecutor();
      final boolean interruptedAfterCancel = callerThread.isInterrupted();
      // 取消旧 owner 带策略请求标记的排队 / 运行中调用。
      if (owner != null) {
        // The owner here is still the previous task, because the new task is installed only after
        // this cleanup. Only the old owner's strategy calls are therefore cancelled.
        final V2NetClient netClient = ((WorkflowTask) owner).workflow.netClient;
        for (Call call : netClient.httpClient.dispatcher().queuedCalls()) {
          final V2NetClient.RequestTag tag = call.request().tag(V2NetClient.RequestTag.class);
          if (tag != null && tag.strategyRequest) {
            call.cancel();
          }
        }
        for (Call call : netClient.httpClient.dispatcher().runningCalls()) {
          final V2NetClient.RequestTag tag = call.request().tag(V2NetClient.RequestTag.class);
          if (tag != null && tag.strategyRequest) {
            call.cancel();
          }
        }
      }
      // 线程名去空白、非法字符替换为 '_'，最长 64 字符；空名记为 "-"。
      final String threadName = callerThread.getName();
      String callerThreadKey;
      // Example: the name " pool-1 thread#2 " becomes "pool-1_thread_2" after trimming and
      // replacing the space and '#'.
      if (threadName != null && !threadName.trim().isEmpty()) {
        callerThreadKey = threadName.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
        if (callerThreadKey.length() > 64) {
          callerThreadKey = callerThreadKey.substring(0, 64);
        }
      } else {
        callerThreadKey = "-";
      }
      FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_strategy_tasks_replace result=success"
          + " sessionToken=" + generation
          + " callerThread=" + callerThreadKey
          + " callerThreadInterruptedBeforeCancel=" + interruptedBeforeCancel
          + " callerThreadInterruptedAfterCancel=" + interruptedAfterCancel
          + " selfInterruptedByTaskCancel=" + (!interruptedBeforeCancel && interruptedAfterCancel));
      // Installed after the old calls are cancelled and before scheduling, so every loop started
      // below reports through this task.
      this.owner = task;
      // Both sets are rebuilt for the new generation. Entries left over from earlier loops would
      // otherwise make allRunningStrategiesAlive check keys that no longer run.
      cancelledKeys.clear();
      runningKeys.clear();
      // An empty document still bumps the generation and installs the owner, so it acts as a
      // cancel-all that keeps the new owner. It reports true because nothing was rejected.
      if (configDoc.strategiesOrEmpty().isEmpty()) {
        FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=skip reason=no_strategies");
        return true;
      }
      // Taken once and shared by all strategies of this replace. It is the origin for the
      // collection-window elapsed-seconds check in runCycles.
      final long cycleStartedAtMs = System.currentTimeMillis();
      FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=start"
          + " strategyCount=" + configDoc.strategiesOrEmpty().size()
          + " currentTrustLevel=" + orDash(currentTrustLevel));
      final HashSet<String> scheduledCodes = new HashSet<String>();
      // Limit on distinct schedule keys per document, enforced after the duplicate check below.
      final int maxStrategyThreads = 3;
      // Counts every entry, including null and skipped ones, so an anonymous key reflects the
      // strategy's position in the document.
      int index = 0;
      boolean accepted = true;
      for (final FsCollectionStrategy strategy : configDoc.strategiesOrEmpty()) {
        index++;
        if (strategy == null) {
          FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=skip reason=strategy_null");
          continue;
        }
        // A null enabled flag counts as enabled; only an explicit false skips the strategy.
        if (strategy.enabled != null && !strategy.enabled) {           // 跳过禁用策略
          FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=skip"
              + " reason=strategy_disabled strategyCode=" + orDash(strategy.strategyCode));
          continue;
        }
        final ScheduleSpec spec = StrategyMapper.scheduleSpecOf(strategy);
        // isTriggerAllowed logs its own skip reason, so nothing is logged here.
        if (!isTriggerAllowed(strategy, spec, currentTrustLevel)) {
          continue;
        }
        // Keys are resolved before the limit checks. A strategy with no usable keys therefore
        // never uses one of the three slots.
        final List<FsFeatureCollectionSpec> featureSet = resolveKeys(spec, strategy);
        if (featureSet.isEmpty()) {
          FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=skip"
              + " reason=no_dynamic_keys strategyCode=" + orDash(strategy.strategyCode)
              + " featureSetSize=" + (strategy.featureSet != null ? strategy.featureSet.size() : 0));
          continue;
        }

        // A missing schedule becomes an empty FsSchedule, so runCycles falls back to the default 0
        // to 86400 second window.
        final FsSchedule schedule = strategy.schedule != null
            ? strategy.schedule : new FsSchedule();
        // 缺 strategyCode 的策略按其在文档中的下标（从 0 起）生成调度键。
        final String scheduleKey = strategy.strategyCode != null && !strategy.strategyCode.trim().isEmpty()
            ? strategy.strategyCode.trim() : "anonymous-" + (index - 1);
        // Codes are compared after trimming, so " A" and "A" collide and the later one is skipped.
        // An explicit code such as "anonymous-2" can also collide with a generated key.
        if (!scheduledCodes.add(scheduleKey)) {                        // 拒绝重复的调度键
          FSLogger.w("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=skip"
              + " reason=duplicate_strategy_code strategyCode=" + orDash(strategy.strategyCode), null);
          continue;
        }
        // The key was added before this check, so the set keeps growing. Once three distinct keys
        // exist, every later new key is skipped, and later repeats of those keys are still
        // reported as duplicates.
        if (scheduledCodes.size() > maxStrategyThreads) {                // 超出策略数上限则丢弃
          FSLogger.w("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=skip"
              + " reason=strategy_limit strategyCode=" + orDash(strategy.strategyCode)
              + " maxStrategyThreads=" + maxStrategyThreads, null);
          continue;
        }
        // 间隔有效且多轮的策略记入 runningKeys。
        final boolean hasValidHighFreq = spec.periodMs > 0 && spec.maxRuns > 1;
        if (hasValidHighFreq) {
          runningKeys.add(scheduleKey);
        }
        // A rejected submission does not stop the loop; the remaining strategies are still
        // scheduled and the method returns false at the end.
        if (!scheduleStrategy(scheduleKey, generation, cycleStartedAtMs, config, trustLevel, strategy,
            featureSet, schedule, spec, task)) {
          accepted = false;
        }
      }
      return accepted;
    }
  }

  /** 逐一向执行器核对 runningKeys 中的调度键；任一未通过即返回 false。 */
  public final boolean allRunningStrategiesAlive() {
    // An empty runningKeys yields true. One-shot and single-run strategies are never checked here.
    synchronized (lock) {
      for (String key : runningKeys) {
        if (!TaskDispatcher.INSTANCE.isStrategyPending(key)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * 策略的后台循环：等待首次延迟后，每轮最多采集 batchSize 次，直至跑满 maxRuns、超出采集窗口或被取消；
   * 有正间隔时各轮之间按间隔 sleep。
   */
  private void runCycles(long initialDelayMs, long gen, String scheduleKey, long cycleDeadlineAtMs, int maxRuns,
                           ScheduleSpec spec, FsCollectionStrategy strategy, int batchSize, long cycleStartedAtMs,
                           FsSchedule schedule, VeltaViaConfig config, String trustLevel,
                           List<FsFeatureCollectionSpec> featureSet, ScheduleToken task) {
    boolean active;
    // Checked before the first sleep, so a loop that starts after a replace or cancel exits
    // without waiting out its delay.
    if (!isCurrent(gen, scheduleKey)) {
      active = false;
    } else if (initialDelayMs <= 0) {
      active = true;
    } else {
      try {
        // The generation check alone cannot end this wait. Only an interrupt, for example from the
        // executor reset, wakes the thread early.
        Thread.sleep(initialDelayMs);
        // 醒后复核：sleep 期间被替换 / 取消则退出。
        active = isCurrent(gen, scheduleKey);
      } catch (InterruptedException e) {
        // Restoring the flag lets isCurrent and the executor still see the interruption after the
        // exception is swallowed.
        Thread.currentThread().interrupt();
        active = false;
      }
    }
    if (!active) return;

    // Counts collections across all cycles, not per cycle, so maxRuns caps the strategy's lifetime
    // total.
    int completedRuns = 0;
    loop:
    while (completedRuns < maxRuns) {
      if (!isCurrent(gen, scheduleKey)) break;
      final long cycleStartMs = System.currentTimeMillis();
      final long intervalMs = spec.periodMs;
      // 本轮截止时间：有正间隔且不溢出时为开始时间 + 间隔，否则视为无截止。
      final long nextCycleDeadlineAtMs = hasDeadline(cycleStartMs, intervalMs)
          ? cycleStartMs + intervalMs : Long.MAX_VALUE;
      // Lag is the actual start minus the scheduled time. Example: scheduled 10000 and started
      // 10250 gives 250; an early start reports 0.
      FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect phase=cycle_start"
          + " strategyCode=" + orDash(strategy.strategyCode)
          + " strategyVersion=" + orDash(strategy.strategyVersion)
          + " batchSize=" + batchSize
          + " intervalMs=" + intervalMs
          + " scheduledAtMs=" + cycleDeadlineAtMs
          + " actualStartedAtMs=" + cycleStartMs
          + " scheduleLagMs=" + Math.max(0, cycleStartMs - cycleDeadlineAtMs));
      int completedInCycle = 0;
      // Example: batchSize 3 and maxRuns 5 give three collections in the first cycle and two in
      // the second, and then the outer loop ends.
      for (int indexInBatch = 1; indexInBatch <= batchSize && completedRuns < maxRuns; indexInBatch++) {
        if (!isCurrent(gen, scheduleKey)) break loop;
        final long runStartMs = System.currentTimeMillis();
        // 剩余预算向上取整到秒；无截止时预算为 0。
        final long remainingMs = nextCycleDeadlineAtMs == Long.MAX_VALUE
            ? 0L : nextCycleDeadlineAtMs - runStartMs;
        // Example: 2500 ms left gives (2500 + 999) / 1000 = 3 s, and 1 ms left gives 1 s.
        final int budgetSec = remainingMs <= 0L
            ? 0
            : (int) Math.min(Integer.MAX_VALUE, (remainingMs + 999L) / 1000L);
        // The first collection of a cycle always runs, even with a zero budget. With no deadline
        // the budget is also 0, so a strategy without a positive interval collects only once.
        if (indexInBatch > 1 && budgetSec <= 0) {
          FSLogger.w("VeltaVia/CollectStrategy", "event=dynamic_collect result=truncated"
              + " reason=cycle_budget_exhausted strategyCode=" + orDash(strategy.strategyCode)
              + " collectedInCycle=" + completedInCycle + "/" + batchSize
              + " cycleCostMs=" + (runStartMs - cycleStartMs)
              + " intervalMs=" + intervalMs, null);
          break;
        }
        // 采集窗口：自 replace 起经过的秒数须落在 [start, end] 内。
        final int windowStartSec = schedule.collectionWindowStartSec != null ? schedule.collectionWindowStartSec : 0;
        final int windowEndSec = schedule.collectionWindowEndSec != null ? schedule.collectionWindowEndSec : 86400;
        // Integer division truncates: 90500 ms elapsed gives 90 s, which lies inside a 60 to 120
        // window.
        final long elapsedSec = (System.currentTimeMillis() - cycleStartedAtMs) / 1000;
        // Leaving the window ends the whole loop, not just the cycle. A run that comes before
        // windowStartSec therefore stops the strategy without collecting.
        if (!(elapsedSec >= windowStartSec && elapsedSec <= windowEndSec)) {
          FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect result=skip"
              + " reason=outside_window strategyCode=" + orDash(strategy.strategyCode));
          break loop;
        }
        // The run is counted before collecting, so failed or empty collections still use up
        // maxRuns.
        completedRuns++;
        FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect phase=start"
            + " strategyCode=" + orDash(strategy.strategyCode)
            + " runIndex=" + completedRuns + "/" + maxRuns
            + " indexInBatch=" + indexInBatch + "/" + batchSize
            + " budgetSec=" + budgetSec
            + " actualStartedAtMs=" + runStartMs);
        if (!isCurrent(gen, scheduleKey)) break loop;
        // A null context ends the loop rather than retrying in a later cycle.
        if (config.getContext() == null) {
          FSLogger.w("VeltaVia/CollectStrategy", "event=dynamic_collect result=fail"
              + " reason=context_null strategyCode=" + orDash(strategy.strategyCode));
          break loop;
        }
        // 采集异常只记录失败，本轮仍计数并继续；线程已被中断时退出。
        try {
          final long collectStartedAtMs = System.currentTimeMillis();
          // budgetSec is 0 when the cycle has no deadline.
          final String collectedJson = FeatureCollector.collectFeatures(config.getContext(), featureSet, budgetSec);
          // Results collected for a superseded generation or key are dropped rather than handed to
          // the workflow.
          if (!isCurrent(gen, scheduleKey)) {
            FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect result=stop"
                + " reason=interrupted strategyCode=" + orDash(strategy.strategyCode));
            break loop;
          }
          // 采集结果交给策略的上报工作流暂存。
          final WorkflowTask runTask = (WorkflowTask) task;
          // The workflow receives its own generation from the task, which is separate from this
          // scheduler's generation.
          final ReportWorkflow workflow = runTask.workflow;
          final long workflowGeneration = runTask.generation;
          ReportWorkflow.handleCollected(workflow, workflowGeneration, trustLevel, strategy, collectedJson,
              collectStartedAtMs);
          if (!isCurrent(gen, scheduleKey)) break loop;
          final long collectCostMs = System.currentTimeMillis() - collectStartedAtMs;
          // The count is the string's character length, not its encoded byte size.
          final int collectedBytes = collectedJson != null ? collectedJson.length() : 0;
          // Null, blank and "{}" after trimming all count as empty. Empty results have already
          // been handed to the workflow, so only the log level differs.
          final boolean emptyJson = collectedJson == null
              || collectedJson.trim().isEmpty()
              || "{}".equals(collectedJson.trim());
          if (emptyJson) {
            FSLogger.w("VeltaVia/CollectStrategy", "event=dynamic_collect result=empty"
                + " reason=collector_returned_empty strategyCode=" + orDash(strategy.strategyCode)
                + " strategyVersion=" + orDash(strategy.strategyVersion)
                + " runIndex=" + completedRuns + "/" + maxRuns
                + " requestedKeyCount=" + featureSet.size()
                + " collectCostMs=" + collectCostMs
                + " collectedBytes=" + collectedBytes
                + " reportExpectedToSkip=true", null);
          } else {
            FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect result=success"
                + " strategyCode=" + orDash(strategy.strategyCode)
                + " strategyVersion=" + orDash(strategy.strategyVersion)
                + " runIndex=" + completedRuns + "/" + maxRuns
                + " requestedKeyCount=" + featureSet.size()
                + " collectCostMs=" + collectCostMs
                + " collectedBytes=" + collectedBytes);
          }
        } catch (Exception e) {
          // An exception raised while the thread is interrupted is treated as a stop, not a
          // failure. Any other exception falls through so that the run is still counted in this
          // cycle.
          if (Thread.currentThread().isInterrupted()) {
            FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect result=stop"
                + " reason=interrupted strategyCode=" + orDash(strategy.strategyCode));
            break loop;
          }
          FSLogger.w("VeltaVia/CollectStrategy", "event=dynamic_collect result=fail"
              + " strategyCode=" + orDash(strategy.strategyCode)
              + " runIndex=" + completedRuns, e);
        }
        // Failed collections that were not interrupted are counted too, so a cycle in which every
        // collection failed still requests a flush.
        completedInCycle++;
      }
      // 本轮有采集时，请求 flush 该策略当前代的待上报批次。
      flush:
      if (completedInCycle > 0) {
        // The batch is looked up by the untrimmed strategyCode, or "INITIAL" when it is null. This
        // can differ from the trimmed scheduleKey or the anonymous key.
        final String strategyKey = strategy.strategyCode != null ? strategy.strategyCode : "INITIAL";
        final WorkflowTask flushTask = (WorkflowTask) task;
        final ReportWorkflow workflow = flushTask.workflow;
        final long workflowGeneration = flushTask.generation;
        final long batchId;
        final int snapshotCount;
        // batchLock is held only to read the batch id and snapshot count; flushCycle is called
        // after the lock is released.
        synchronized (workflow.batchLock) {
          final ReportWorkflow.PendingBatch batch = workflow.pendingBatches.get(strategyKey);
          // No flush is requested when no batch exists or the batch belongs to another workflow
          // generation.
          if (batch == null || batch.generation != workflowGeneration) break flush;
          batchId = batch.batchId;
          snapshotCount = batch.snapshots.size();
        }
        FSLogger.i("FireShield/V2Workflow", "event=v2_report_flush phase=cycle_deadline"
            + " result=request strategyCode=" + strategyKey
            + " batchId=" + batchId
            + " snapshotCount=" + snapshotCount);
        // flushCycle receives the batch id read under the lock, together with the cycle_deadline
        // reason.
        workflow.flushCycle(strategyKey, workflowGeneration, batchId, "cycle_deadline",
            System.currentTimeMillis());
      }
      // 跑满 maxRuns 或无正间隔则结束；否则 sleep 到本轮截止时间。
      if (completedRuns >= maxRuns || intervalMs <= 0) break;
      final long afterRunMs = System.currentTimeMillis();
      // Example: deadline 70000 and now 64000 gives a sleep of 6000 ms; an overrun gives 0.
      final long sleepMs = Math.max(0L, nextCycleDeadlineAtMs - afterRunMs);
      if (sleepMs == 0L) {
        FSLogger.w("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=overrun"
            + " reason=cycle_exceeded_interval strategyCode=" + orDash(strategy.strategyCode)
            + " intervalMs=" + intervalMs
            + " cycleCostMs=" + (afterRunMs - cycleStartMs)
            + " nextCycleStartsImmediately=true", null);
      }
      try {
        if (!isCurrent(gen, scheduleKey)) {
          break loop;
        } else if (sleepMs <= 0) {
          active = true;
        } else {
          Thread.sleep(sleepMs);
          // 醒后复核：sleep 期间被替换 / 取消则退出。
          active = isCurrent(gen, scheduleKey);
        }
        if (!active) break loop;
      } catch (InterruptedException e) {
        // 恢复中断标记后退出。
        Thread.currentThread().interrupt();
        break loop;
      }
      // The deadline of the cycle just finished becomes the scheduled time in the next cycle's lag
      // log.
      cycleDeadlineAtMs = nextCycleDeadlineAtMs;
    }
  }

  /**
   * Reports a usable deadline only when the interval is positive and adding it to nowMs cannot
   * pass Long.MAX_VALUE.
   */
  private static boolean hasDeadline(long nowMs, long intervalMs) {
    return intervalMs > 0 && nowMs <= Long.MAX_VALUE - intervalMs;
  }

  /** 该调度代/策略键是否仍为当前有效（未被 replace/cancel 撤回且线程未被打断）。 */
  public final boolean isCurrent(long gen, String scheduleKey) {
    // The check needs no lock: generation is atomic and cancelledKeys is a concurrent set. The
    // interrupt test reads the calling thread, so it is meaningful only on the loop's own worker.
    return gen == generation.get()
        && !cancelledKeys.contains(scheduleKey)
        && !Thread.currentThread().isInterrupted();
  }

  /**
   * 将策略的 featureSet 展开为按 key 去重、保持顺序的采集项。
   * featureCode 为空的项跳过；无法解析出 key 的 featureCode 计为未知并汇总打 w 日志。
   * 非 active 的策略只保留 collectionTiming 为空、DELAYED 或 PERIODIC 的项。
   */
  public static List<FsFeatureCollectionSpec> resolveKeys(ScheduleSpec spec, FsCollectionStrategy strategy) {
    // Null or empty feature sets return an immutable empty list, which replaceTasks treats as a
    // skip.
    if (strategy.featureSet == null || strategy.featureSet.isEmpty()) {
      return Collections.emptyList();
    }
    // Keyed by resolved key. A later feature with the same key replaces the stored item but keeps
    // the position where that key first appeared.
    final LinkedHashMap<String, FsFeatureCollectionSpec> dynamicTasks = new LinkedHashMap<String, FsFeatureCollectionSpec>();
    int unknownCount = 0;
    for (final FsFeatureCollectionSpec featureSpec : strategy.featureSet) {
      if (featureSpec == null) {
        continue;
      }
      if (featureSpec.featureCode == null || featureSpec.featureCode.trim().isEmpty()) {
        continue;
      }
      final String timing = featureSpec.collectionTiming;
      // One feature code may expand to several keys; an empty result marks the code as unknown.
      final List<String> candidateKeys = FeatureKeys.resolveKeys(featureSpec.featureCode.trim());
      if (candidateKeys.isEmpty()) {
        unknownCount++;
        continue;
      }
      // The timing filter runs after key resolution, so features filtered out here are not counted
      // as unknown. Case is ignored, so "periodic" passes.
      final boolean timingAllowed = spec.active || timing == null || timing.trim().isEmpty()
          || "DELAYED".equals(timing.trim().toUpperCase(Locale.ROOT))
          || "PERIODIC".equals(timing.trim().toUpperCase(Locale.ROOT));
      if (!timingAllowed) {
        continue;
      }
      for (final String key : candidateKeys) {
        // Each key gets a new item. The required flag, timing and sampling config are copied from
        // the source feature by assignment.
        final FsFeatureCollectionSpec item = new FsFeatureCollectionSpec();
        item.featureCode = key;
        item.required = featureSpec.required;
        item.collectionTiming = featureSpec.collectionTiming;
        item.samplingConfig = featureSpec.samplingConfig;
        dynamicTasks.put(key, item);
      }

    }
    // Unknown codes are summed into one warning per strategy rather than logged one by one.
    if (unknownCount > 0) {
      FSLogger.w("VeltaVia/CollectStrategy", "event=dynamic_collect result=partial"
          + " reason=unknown_feature_codes strategyCode=" + orDash(strategy.strategyCode)
          + " unknownFeatureCount=" + unknownCount, null);
    }
    // Returns a new list holding the items in first-insertion order of their keys.
    return new ArrayList<FsFeatureCollectionSpec>(dynamicTasks.values());
  }

  /** 前置门控：返回 false 表示不调度该策略。 */
  public static boolean isTriggerAllowed(FsCollectionStrategy strategy, ScheduleSpec spec, String currentTrustLevel) {
    // Type 1 is scheduled only when triggerOnStart is not false.
    if (spec.type == 1 && !spec.triggerOnStart) {
      // Type 1 is rejected only when triggerOnStart is false; the strategy's trust level is not
      // checked for this type.
      FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect result=skip"
          + " reason=trigger_on_start_false strategyCode=" + orDash(strategy.strategyCode));
      return false;
    }
    // 类型 2 的间隔非法时拒绝。
    if (spec.type == 2 && spec.periodMs <= 0) {
      // A zero or negative period would leave no per-cycle deadline, so a type 2 strategy with
      // such a period is rejected here.
      FSLogger.w("VeltaVia/CollectStrategy", "event=dynamic_collect result=skip"
          + " reason=invalid_interval strategyCode=" + orDash(strategy.strategyCode), null);
      return false;
    }
    // 类型 3：要求 challenge 时拒绝；指定了 trustLevel 时须与当前值（忽略大小写）一致。
    if (spec.type == 3) {
      // Type 3 strategies that need a challenge are always rejected here, whatever the trust
      // level.
      if (spec.requireChallenge) {
        FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect result=skip"
            + " reason=challenge_required strategyCode=" + orDash(strategy.strategyCode));
        return false;
      }
      // Example: expected " High " and current "high" match after trimming and a case-insensitive
      // compare. A null current level fails any expected value.
      if (spec.trustLevel != null
          && (currentTrustLevel == null
              || !spec.trustLevel.trim().equalsIgnoreCase(currentTrustLevel.trim()))) {
        FSLogger.i("VeltaVia/CollectStrategy", "event=dynamic_collect_schedule result=skip"
            + " reason=trust_level_not_matched strategyCode=" + orDash(strategy.strategyCode)
            + " expected=" + spec.trustLevel + " current=" + orDash(currentTrustLevel));
        return false;
      }
    }
    // Types other than 1, 2 and 3 pass without checks.
    return true;
  }

  /**
   * Replaces null with "-" so log fields stay present; empty strings are passed through as they
   * are.
   */
  public static String orDash(String value) {
    return value == null ? "-" : value;
  }

  /** 日志用：说明首次延迟 / 间隔取自哪个字段。 */
  private static String firstDelaySource(ScheduleSpec spec, FsCollectionStrategy strategy) {
    // Returns only a label for the resolve log; the delay and interval actually used come from the
    // ScheduleSpec.
    FsSchedule schedule = strategy.schedule;
    FsScheduleConfig scheduleConfig = strategy.scheduleConfig;
    switch (spec.type) {
      case 2:
        // Sources are tried in this order, and each must be positive:
        // scheduleConfig.intervalSeconds, then schedule.intervalSeconds, then periodicIntervalMs.
        if (scheduleConfig != null && scheduleConfig.intervalSeconds != null && scheduleConfig.intervalSeconds > 0) {
          return "scheduleConfig.intervalSeconds";
        }
        if (schedule != null && schedule.intervalSeconds != null && schedule.intervalSeconds > 0) {
          return "intervalSeconds";
        }
        if (schedule != null && schedule.periodicIntervalMs != null && schedule.periodicIntervalMs > 0) {
          return "periodicIntervalMs";
        }
        // Without a positive interval source, the label separates the case where only
        // initialDelaySeconds was supplied from the case where nothing was.
        return schedule != null && schedule.initialDelaySeconds != null
            ? "initialDelay_unapplied_default_interval" : "default_interval";
      case 3:
        return "event_immediate";
      case 4:
        // Type 4 reports "default" only when the raw scheduleType is missing or blank.
        String rawTriggerType = strategy.scheduleType;
        return rawTriggerType == null || rawTriggerType.trim().isEmpty()
            ? "default" : "unsupported_schedule_type_default";
      default:
        // For the remaining types, the first non-null field wins, in this order:
        // scheduleConfig.delayMs, schedule.delayMs, initialDelayMs, initialDelaySeconds.
        if (scheduleConfig != null && scheduleConfig.delayMs != null) {
          return "scheduleConfig.delayMs";
        }
        if (schedule != null && schedule.delayMs != null) {
          return "delayMs";
        }
        if (schedule != null && schedule.initialDelayMs != null) {
          return "initialDelayMs";
        }
        if (schedule != null && schedule.initialDelaySeconds != null) {
          return "initialDelay_unapplied";
        }
        return "default";
    }
  }
}
