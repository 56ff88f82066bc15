/*
 * Turns a chosen set of speakers into a group led by the current speaker by working out which
 * members to add and which to drop, then running GroupJoinTask and ExitGroupPair steps. All steps
 * in one batch start at once, and runAll counts their callbacks, reporting once every step has
 * answered. When a capable leader gets a non-capable new member, leadership moves to that member
 * instead: the remaining speakers join it in a first batch and the old leader joins it in a
 * second.
 */
package com.zentalia.mrm

import com.galsaza.action.log.LogHelper
import com.galsaza.model.DeviceItem
import java.util.concurrent.atomic.AtomicInteger

object MultiroomManager {
    /**
     * Notified when all grouping steps have reported; the success count is not passed on.
     */
    interface GroupListener {
        fun onFinished()
    }

    fun formGroup(
        current: DeviceItem,
        selectedList: List<DeviceItem>,
        listener: GroupListener
    ) {
        val leaderSpeaker = current
        // The leader is left out of the selection so it is never joined to itself.
        val selectedMembers = mutableListOf<DeviceItem>()
        for (s in selectedList) {
            if (s.uuid != leaderSpeaker.uuid) {
                selectedMembers.add(s)
            }
        }
        val attachedMembers = mutableListOf<DeviceItem>()
        val detachedMembers = mutableListOf<DeviceItem>()
        val originalMembers = GroupDeviceHelper.instance.findGroupMembers(current)

        // 已在组内的音箱不需要再加组
        for (s in selectedMembers) {
            val hit = originalMembers.find {
                s.uuid == it.uuid
            }
            if (hit == null) {
                attachedMembers.add(s)
            }
        }

        // 未被选中的原有子音箱需要解组
        for (s in originalMembers) {
            val hit = selectedMembers.find {
                s.uuid == it.uuid
            }
            if (hit == null) {
                detachedMembers.add(s)
            }
        }

        // The casts rely on mutableListOf creating ArrayList instances; buildGroup may remove an
        // entry from attachedMembers.
        buildGroup(
            leaderSpeaker,
            attachedMembers as ArrayList<DeviceItem>,
            detachedMembers as ArrayList<DeviceItem>
        ) { listener.onFinished() }
    }

    private fun buildGroup(
        leaderSpeaker: DeviceItem,
        attachedMembers: ArrayList<DeviceItem>,
        detachedMembers: ArrayList<DeviceItem>,
        result: (Int) -> Unit
    ) {
        logCommandStart()
        val originalMembers = logGroupStatus(leaderSpeaker, attachedMembers, detachedMembers)

        // Nothing to add or drop: finishes right away with a count of 0 and sends no command.
        if (attachedMembers.isEmpty() && detachedMembers.isEmpty()) {
            logCommandFinish()
            result(0)
            return
        }

        // First added speaker that is not multiroom capable; under a capable leader it becomes the
        // new leader.
        val candidate = attachedMembers.firstOrNull { !GroupDeviceHelper.instance.isMultiRoomCapable(it) }

        // Example: original members B and C, C dropped, D (capable) and E (not capable) added: E
        // leads, and exiting C from the old leader, joining D to E and joining B to E run
        // together, then the old leader joins E.
        if (GroupDeviceHelper.instance.isMultiRoomCapable(leaderSpeaker) && candidate != null) {
            logLeaderChange(leaderSpeaker, candidate)
            // Removed so the candidate is not asked to join itself.
            attachedMembers.remove(candidate)
            val groupSteps = mutableListOf<GroupJoinBase>()
            for (s in detachedMembers) {
                groupSteps.add(ExitGroupPair(leaderSpeaker, s))
            }
            for (s in attachedMembers) {
                groupSteps.add(GroupJoinTask(candidate, s))
            }

            // Holds the original members being kept, which must follow the leader over to the
            // candidate.
            val needExit = mutableListOf<DeviceItem>()
            for (s in originalMembers) {
                val hit = detachedMembers.find { it.uuid == s.uuid }
                if (hit == null) {
                    needExit.add(s)
                }
            }
            for (s in needExit) {
                groupSteps.add(GroupJoinTask(candidate, s))
            }

            // The old leader joins only after the first batch has fully reported; result gets only
            // this second batch's count, 0 or 1.
            runAll(groupSteps) {
                val groupSteps = mutableListOf<GroupJoinBase>()
                //旧主音箱最后加入新主音箱
                groupSteps.add(GroupJoinTask(candidate, leaderSpeaker))
                runAll(groupSteps) {
                    logCommandFinish()
                    result(it)
                }
            }
        } else if (GroupDeviceHelper.instance.isMultiRoomCapable(leaderSpeaker)) {
            val groupSteps = mutableListOf<GroupJoinBase>()
            for (s in attachedMembers) {
                groupSteps.add(GroupJoinTask(leaderSpeaker, s))
            }
            for (s in detachedMembers) {
                groupSteps.add(ExitGroupPair(leaderSpeaker, s))
            }

            runAll(groupSteps) {
                logCommandFinish(it)
                result(it)
            }
        } else {
            // Non-capable leader: ExitGroupPair then sends its remove-slave command through the
            // leader.
            val groupSteps = mutableListOf<GroupJoinBase>()
            for (s in attachedMembers) {
                groupSteps.add(GroupJoinTask(leaderSpeaker, s))
            }
            for (s in detachedMembers) {
                groupSteps.add(ExitGroupPair(leaderSpeaker, s))
            }

            runAll(groupSteps) {
                logCommandFinish(it)
                result(it)
            }
        }
    }


    private fun speakerModelTag(s: DeviceItem): String {
        return if (GroupDeviceHelper.instance.isMultiRoomCapable(s)) "A98" else "A31"
    }

    private fun logCommandStart() {
        LogHelper.AppLogger.info("MultiroomMRM", "开始组网")
    }

    private fun logCommandFinish(nums: Int? = null) {
        LogHelper.AppLogger.info("MultiroomMRM", if (nums == null) "组网结束" else "组网结束 $nums")
    }

    private fun logLeaderChange(leaderSpeaker: DeviceItem, candidate: DeviceItem) {
        LogHelper.AppLogger.info(
            "MultiroomMRM",
            "主音箱由 ${leaderSpeaker.Name} 变成 ${candidate.Name}"
        )
    }

    // 返回主音箱当前的子音箱列表
    private fun logGroupStatus(
        leaderSpeaker: DeviceItem,
        attachedMembers: ArrayList<DeviceItem>,
        detachedMembers: ArrayList<DeviceItem>
    ): List<DeviceItem> {
        LogHelper.AppLogger.info(
            "MultiroomMRM",
            "主音箱: ${leaderSpeaker.Name}  ${speakerModelTag(leaderSpeaker)}  ${leaderSpeaker.uuid}"
        )
        val originalMembers = GroupDeviceHelper.instance.findGroupMembers(leaderSpeaker)
        for (s in originalMembers) {
            LogHelper.AppLogger.info(
                "MultiroomMRM",
                "   子音箱: ${s.Name}  ${speakerModelTag(s)}  ${s.uuid}"
            )
        }
        for (s in detachedMembers) {
            LogHelper.AppLogger.info(
                "MultiroomMRM",
                "解组: ${s.Name}  ${speakerModelTag(s)}  ${s.uuid}"
            )
        }
        for (s in attachedMembers) {
            LogHelper.AppLogger.info(
                "MultiroomMRM",
                "加组: ${s.Name}  ${speakerModelTag(s)}  ${s.uuid}"
            )
        }
        return originalMembers
    }


    /**
     * Starts every step without waiting, so steps run concurrently; the two atomic counters are
     * shared by all callbacks, which may arrive on different threads.
     */
    private fun runAll(
        cmds: List<GroupJoinBase>,
        result: (Int) -> Unit
    ) {
        // An empty batch reports 0 at once, since no callback would ever arrive.
        if (cmds.isEmpty()) {
            result(0)
            return
        }
        val total = cmds.size
        val successNums = AtomicInteger(0)
        val failedNums = AtomicInteger(0)
        for (cmd in cmds) {
            cmd.join(onComplete = {
                val count = successNums.addAndGet(1)
                val check: Int = count + failedNums.get()
                if (check == total) {
                    result(successNums.get())
                }
            }, onError = {
                LogHelper.AppLogger.error("MultiroomMRM", "组网失败 $it")
                val failedCount: Int = failedNums.addAndGet(1)
                val check: Int = successNums.get() + failedCount
                if (check == total) {
                    result(successNums.get())
                }
            })
        }
    }
}
