/*
 * Registers itself with PaintCalculatorInterface during construction and calls Release on that
 * interface in terminate, so registration lasts from creation until terminate. Calculation is
 * reported as unsupported, and calculate leaves the handler untouched; updateActivity only swaps
 * the stored activity.
 */
package co.ralnovan.chameleon.delegates

import co.ralnovan.chameleon.IMediaPainterActivity
import co.ralnovan.generated.mediaPainter.PaintCalculatorDelegate
import co.ralnovan.generated.mediaPainter.PaintCalculatorHandler
import co.ralnovan.generated.mediaPainter.PaintCalculatorInterface

class PaintCalculator(activity: IMediaPainterActivity)
    : PaintCalculatorDelegate() {

    private var activity: IMediaPainterActivity = activity

    init {
        PaintCalculatorInterface.Register(this)
    }
    
    fun updateActivity(updatedActivity: IMediaPainterActivity) {
        this.activity = updatedActivity
    }

    fun terminate() {
        PaintCalculatorInterface.Release()
    }

    override fun calculate(handler: PaintCalculatorHandler) {
    }

    override fun isSupported(): Boolean {
        return false
    }
}
