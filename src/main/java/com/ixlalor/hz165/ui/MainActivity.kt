/*
 * Builds in code a single scrolling screen that switches a global 165 Hz mode on or off and shows
 * its state. onCreate assembles the views and keeps references to the labels and to the two
 * circles of the round button. updateUI reads RefreshRateManager, WatchdogService and RateLock to
 * repaint the status card and start or stop the pulsing glow, and uiUpdater repeats this every
 * second while the activity is resumed. A tap runs toggleGlobal165, which does the enable or
 * disable sequence on one background thread and posts log lines and a refresh back to the main
 * thread through handler.
 */
package com.ixlalor.hz165.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.ixlalor.hz165.core.Oiface
import com.ixlalor.hz165.core.RateLock
import com.ixlalor.hz165.core.RefreshRateManager
import com.ixlalor.hz165.service.WatchdogService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : Activity() {

    private lateinit var statusLabel: TextView
    private lateinit var statusDetail: TextView
    private lateinit var logText: TextView
    private lateinit var infoText: TextView
    private lateinit var breathBtn: FrameLayout
    private lateinit var breathGlow: View
    private lateinit var breathCore: View
    private lateinit var btnLabel: TextView
    private lateinit var btnSub: TextView

    /**
     * Bound to the main looper, so every view write that starts on the worker thread is posted
     * through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the queued tasks one at a time in submission order, so a toggle
     * sequence and a device-info lookup never run at the same time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Null while idle; startBreathing checks isRunning, so the repeated updateUI calls each second
     * do not stack extra animators.
     */
    private var breathAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binds RateLock to this app's package name before anything reads from RateLock;
        // toggleGlobal165 binds it again before each sequence.
        RateLock.bind(packageName)

        // 透明状态栏
        window.statusBarColor = 0
        // The status bar becomes fully transparent, and the navigation bar uses the same color as
        // the root background.
        window.navigationBarColor = 0xFF0A0A0F.toInt()

        val root = ScrollView(this).apply {
            setBackgroundColor(0xFF0A0A0F.toInt())
            isVerticalScrollBarEnabled = false
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(56), dp(20), dp(32))
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        }

        // 品牌标题
        layout.addView(TextView(this).apply {
            text = "GLOBAL 165Hz"
            textSize = 28f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(0xFF00E5FF.toInt())
            letterSpacing = 0.15f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, dp(2))
        })

        layout.addView(TextView(this).apply {
            text = "OnePlus 15 · No Root · LTPO"
            textSize = 12f
            setTextColor(0xFF4A5568.toInt())
            letterSpacing = 0.1f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, dp(28))
        })

        // ── 呼吸按钮 ──
        val btnSize = dp(180)
        // The glow frame is 220dp and the core is 180dp, which leaves a 20dp ring on each side;
        // even at the animator's smallest scale of 0.92 the glow is 202.4dp, so its stroke stays
        // outside the core.
        val glowSize = dp(220)

        breathBtn = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(glowSize, glowSize).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(24)
            }
        }

        // 外发光环
        breathGlow = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // The fill is fully transparent, so only the stroke of the glow is drawn.
                setColor(0x0000E676)
                setStroke(dp(2), 0x5500E676.toInt())
            }
            // Starts invisible; the updateUI call at the end of onCreate then either starts the
            // pulse or sets the resting alpha of 0.1.
            alpha = 0f
        }
        breathBtn.addView(breathGlow, FrameLayout.LayoutParams(glowSize, glowSize))

        // 核心圆
        breathCore = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                colors = intArrayOf(0xFF0D2818.toInt(), 0xFF1A3A2A.toInt())
                orientation = GradientDrawable.Orientation.TOP_BOTTOM
                setStroke(dp(2), 0xFF00E676.toInt())
            }
        }
        breathBtn.addView(breathCore, FrameLayout.LayoutParams(btnSize, btnSize).apply {
            gravity = android.view.Gravity.CENTER
        })

        // 中心文字层
        val textLayer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
        }
        btnLabel = TextView(this).apply {
            text = "165"
            textSize = 48f
            typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL)
            setTextColor(0xFF00E676.toInt())
            gravity = android.view.Gravity.CENTER
            includeFontPadding = false
        }
        textLayer.addView(btnLabel)
        btnSub = TextView(this).apply {
            text = "Hz"
            textSize = 14f
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            setTextColor(0xFF00E676.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, dp(4))
        }
        textLayer.addView(btnSub)
        // The text layer fills the whole frame and centers its children, so the labels sit over
        // the centered core.
        breathBtn.addView(textLayer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply { gravity = android.view.Gravity.CENTER })

        // toggleGlobal165 turns clickability off until its worker task posts the refresh back.
        breathBtn.setOnClickListener {
            toggleGlobal165()
        }
        breathBtn.isClickable = true
        breathBtn.isFocusable = true
        layout.addView(breathBtn)

        // ── 状态卡 ──
        val statusCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            background = makeCard(0xFF101018.toInt(), 0xFF1A1A2E.toInt())
        }
        statusLabel = TextView(this).apply {
            textSize = 16f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
        }
        statusCard.addView(statusLabel)
        statusDetail = TextView(this).apply {
            textSize = 13f
            setTextColor(0xFF8899AA.toInt())
            setPadding(0, dp(6), 0, 0)
        }
        statusCard.addView(statusDetail)
        layout.addView(statusCard, lp().apply { bottomMargin = dp(12) })

        // ── 设备信息 ──
        infoText = TextView(this).apply {
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setTextColor(0xFF5A6A7A.toInt())
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = makeCard(0xFF0D0D14.toInt(), 0xFF151520.toInt())
            setLineSpacing(dp(3).toFloat(), 1.0f)
        }
        layout.addView(infoText, lp().apply { bottomMargin = dp(12) })

        // ── 快捷提示 ──
        layout.addView(TextView(this).apply {
            text = "▸ 下拉状态栏可添加「165Hz」快捷开关"
            textSize = 12f
            setTextColor(0xFF3A4A5A.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(dp(16), dp(6), dp(16), dp(6))
        })

        // ── 运行日志 ──
        layout.addView(TextView(this).apply {
            text = "━━ 运行日志 ━━"
            textSize = 11f
            setTextColor(0xFF3A4A5A.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, dp(12), 0, dp(4))
        })
        logText = TextView(this).apply {
            textSize = 10f
            typeface = Typeface.MONOSPACE
            setTextColor(0xFF3A5A4A.toInt())
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = makeCard(0xFF080810.toInt(), 0xFF0D0D18.toInt())
            // appendLog keeps at most 11 lines, which fits within this 12-line limit.
            maxLines = 12
            setLineSpacing(dp(2).toFloat(), 1.0f)
        }
        layout.addView(logText, lp())

        root.addView(layout)
        setContentView(root)
        // Paints the first state right away; onResume then starts the one-second loop, and the
        // device info arrives later from the worker thread.
        updateUI()
        updateDeviceInfo()
    }

    /**
     * Polling runs only between resume and pause: onResume posts the loop once, and onPause
     * removes any pending run.
     */
    override fun onResume() { super.onResume(); handler.post(uiUpdater) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(uiUpdater) }
    /**
     * Cancelling stops the update listener from writing to the glow view after destroy; shutting
     * the worker down lets its queued tasks finish and then ends its thread.
     */
    override fun onDestroy() { super.onDestroy(); breathAnimator?.cancel(); worker.shutdown() }

    private val uiUpdater: Runnable = object : Runnable {
        // Reposts itself 1000 ms after each run, which keeps a steady one-second refresh until
        // onPause removes it.
        override fun run() { updateUI(); handler.postDelayed(this, 1000) }
    }

    private fun updateUI() {
        val enabled = RefreshRateManager.isEnabled(this)
        val armedCount = RefreshRateManager.getArmedPackages(this).size
        val mode = RefreshRateManager.getSystemRefreshMode(this)
        // Only modes 2 and 7 get a label; any other value is shown as its raw number, so mode 5
        // displays as "5".
        val modeStr = when (mode) {
            RefreshRateManager.MODE_STANDARD -> "标准"; RefreshRateManager.MODE_HIGH -> "高"
            else -> mode.toString()
        }
        if (enabled) {
            statusLabel.text = "⚡ 全局 165Hz 已激活"
            statusLabel.setTextColor(0xFF00E676.toInt())
            // The watchdog dot is filled only while WatchdogService.running is true; the count is
            // the size of the armed package list.
            statusDetail.text = "应用: ${armedCount}个 · 看门狗: ${if (WatchdogService.running) "●" else "○"} · 显示模式: $modeStr · LTPO: 空闲→${RateLock.FLOOR_165_HZ}Hz"
            updateBreathButton(true)
        } else {
            statusLabel.text = "○ 全局 165Hz 未激活"
            statusLabel.setTextColor(0xFF6A7A8A.toInt())
            statusDetail.text = "当前: 默认${modeStr}刷新 · 点击上方按钮启用"
            updateBreathButton(false)
        }
    }

    private fun updateBreathButton(active: Boolean) {
        // Changes the existing drawables in place instead of replacing them, and always writes the
        // "165" label back, which replaces the "..." placeholder that toggleGlobal165 sets.
        val coreBg = breathCore.background as? GradientDrawable
        if (active) {
            coreBg?.colors = intArrayOf(0xFF0D2818.toInt(), 0xFF1A3A2A.toInt())
            coreBg?.setStroke(dp(2), 0xFF00E676.toInt())
            val glowBg = breathGlow.background as? GradientDrawable
            glowBg?.setColor(0x0000E676)
            glowBg?.setStroke(dp(2), 0x5500E676.toInt())
            btnLabel.text = "165"
            btnLabel.setTextColor(0xFF00E676.toInt())
            btnSub.text = "ON"
            btnSub.setTextColor(0xFF00E676.toInt())
            startBreathing()
        } else {
            coreBg?.colors = intArrayOf(0xFF121218.toInt(), 0xFF1A1A22.toInt())
            coreBg?.setStroke(dp(2), 0xFF3A3A4A.toInt())
            val glowBg = breathGlow.background as? GradientDrawable
            glowBg?.setColor(0x00000000)
            glowBg?.setStroke(dp(2), 0x22FFFFFF)
            btnLabel.text = "165"
            btnLabel.setTextColor(0xFF4A5568.toInt())
            btnSub.text = "OFF"
            btnSub.setTextColor(0xFF4A5568.toInt())
            stopBreathing()
        }
    }

    private fun startBreathing() {
        // Guards against starting a second animator while one is running, because this is reached
        // on every one-second updateUI call.
        if (breathAnimator?.isRunning == true) return
        breathAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // The value goes from 0 to 1 in 2000 ms and then back in reverse, so one full pulse
            // takes 4 s; at v=0 the glow has alpha 0.15 and scale 0.92, and at v=1 it has alpha
            // 0.70 and scale 1.0.
            duration = 2000; repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { va ->
                val v = va.animatedValue as Float
                breathGlow.alpha = 0.15f + 0.55f * v
                breathGlow.scaleX = 0.92f + 0.08f * v
                breathGlow.scaleY = 0.92f + 0.08f * v
            }
        }
        breathAnimator?.start()
    }

    /**
     * Cancels the animator, drops the reference so startBreathing builds a new one, and leaves the
     * glow at a fixed alpha of 0.1 at full size.
     */
    private fun stopBreathing() { breathAnimator?.cancel(); breathAnimator = null; breathGlow.alpha = 0.1f; breathGlow.scaleX = 1f; breathGlow.scaleY = 1f }

    private fun updateDeviceInfo() {
        worker.execute {
            // Called on the worker thread; only the boolean result crosses back to the main thread
            // inside the posted block.
            val oiface = Oiface.isReachable()
            handler.post {
                infoText.text = buildString {
                    append("DEVICE   ${Build.MODEL}\n")
                    append("SYSTEM   ${Build.DISPLAY}\n")
                    append("SDK      ${Build.VERSION.SDK_INT}\n")
                    append("VOTE     code=${RateLock.voteCode}\n")
                    append("OIFACE   ${if (oiface) "online" else "offline"}\n")
                    append("FLOOR    ${RateLock.FLOOR_165_HZ}Hz (LTPO idle)")
                }
            }
        }
    }

    private fun toggleGlobal165() {
        // The enabled state is read on the main thread when the tap happens, so that value picks
        // the branch even though the work runs later on the worker thread.
        val enabled = RefreshRateManager.isEnabled(this)
        breathBtn.isClickable = false
        btnLabel.text = "..."; btnSub.text = ""; btnLabel.setTextColor(0xFF888888.toInt())
        worker.execute {
            try {
                // Disabling clears the armed packages, clears the flag and stops the watchdog
                // before the previous mode is restored; the log line depends on whether the
                // restore returned true.
                if (enabled) {
                    RateLock.bind(packageName)
                    RefreshRateManager.clearAll(this)
                    RefreshRateManager.setEnabled(this, false)
                    WatchdogService.stop(this)
                    val restored = RefreshRateManager.restorePreviousMode(this)
                    appendLog(if (restored) "已关闭全局165Hz · 已恢复高刷模式" else "已关闭全局165Hz · 请手动切回: 设置→显示→屏幕刷新率→高")
                } else {
                    RateLock.bind(packageName)
                    // Enabling switches to the standard mode first, then sets the flag, arms all
                    // apps and starts the watchdog; armAll's return value is shown as the app
                    // count in the log.
                    val switched = RefreshRateManager.saveAndSwitchToStandard(this)
                    RefreshRateManager.setEnabled(this, true)
                    val armed = RefreshRateManager.armAll(this)
                    WatchdogService.start(this)
                    if (switched) {
                        appendLog("已启用全局165Hz → $armed 个应用 · 已切为标准模式")
                    } else {
                        appendLog("已启用全局165Hz → $armed 个应用")
                        // When the switch returned false, the mode is read again, and the
                        // manual-switch hint is logged only if the mode is not MODE_STANDARD.
                        val mode = RefreshRateManager.getSystemRefreshMode(this)
                        if (mode != RefreshRateManager.MODE_STANDARD) {
                            appendLog("⚠ 请手动: 设置→显示→屏幕刷新率→标准")
                        }
                    }
                }
            } catch (t: Throwable) { appendLog("操作失败: ${t.message}") }
            handler.post {
                // Re-enables taps, repaints the status, and reloads the device info, since the
                // vote code and the oiface state are read again.
                breathBtn.isClickable = true; updateUI(); updateDeviceInfo()
            }
        }
    }

    private fun appendLog(msg: String) {
        // Posted so that the worker thread can call this method while the TextView is only touched
        // on the main thread.
        handler.post {
            val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            // Keeps the last 10 existing lines and adds the new stamped line, so with 10 lines
            // present the result has 11, and with 11 lines present the oldest one is dropped.
            logText.text = (logText.text.toString().split("\n").takeLast(10) + "[$time] $msg").joinToString("\n")
        }
    }

    /**
     * Multiplies by the screen density and truncates the result; at density 2.625, dp(3) is 7.875,
     * which becomes 7 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun lp() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    /**
     * Card background: a rounded rectangle with a 12dp corner radius and a top-to-bottom gradient;
     * its border is 1 raw pixel, not 1dp.
     */
    private fun makeCard(colorStart: Int, colorEnd: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; cornerRadius = dp(12).toFloat()
        colors = intArrayOf(colorStart, colorEnd); orientation = GradientDrawable.Orientation.TOP_BOTTOM
        setStroke(1, 0xFF1E2A3A.toInt())
    }
}
