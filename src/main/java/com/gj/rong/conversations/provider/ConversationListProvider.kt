/*
 * Keeps an in-memory conversation list in ConversationItems and reports its changes through two
 * callbacks: itemsChange receives whole-list reloads, and adapterDataChange receives insert,
 * change, remove and full-refresh notices. A refresh zips the official, family, top and TIM
 * sources into one first page. Later pages continue TIM paging from nextSeq, and once TIM is
 * finished they page Rong conversations before lastConTime. Each page runs on the background
 * scheduler through latest-message lookup and user-info loading, then is merged into the items on
 * the UI scheduler. New messages and TIM conversation updates pick a position from the items'
 * official, square, top or normal section and then insert, update or move the model there. Both
 * callbacks are lateinit and must be set before any call that reports changes. The Rx chains
 * register their subscriptions in one CompositeDisposable that clear() empties.
 */
package com.gj.rong.conversations.provider

import com.efeizao.feizao.common.SchedulerProvider
import com.efeizao.feizao.event.SetTopEvent
import com.gj.basemodule.common.RxBus
import com.gj.basemodule.db.AppDatabase
import com.gj.basemodule.db.model.IMUserInfo
import com.gj.basemodule.model.UserInfoConfig
import com.gj.basemodule.rx.SimpleObserver
import com.gj.rong.R
import com.gj.rong.bean.RongModel
import com.gj.rong.conversations.AdapterUI
import com.gj.rong.conversations.Changer
import com.gj.rong.conversations.ConversationIds
import com.gj.rong.conversations.ConversationsData
import com.gj.rong.conversations.ConversationsLoadResult
import com.gj.rong.conversations.RongConversationException
import com.gj.rong.conversations.RongModelPos
import com.gj.rong.conversations.RongModelUpdate
import com.gj.rong.conversations.finder.ConversationExistChecker
import com.gj.rong.conversations.finder.ConversationFinder
import com.gj.rong.conversations.handler.ConversationHandler
import com.gj.rong.conversations.handler.NewMessageHandler
import com.gj.rong.event.IntimacyConversationEvent
import com.gj.rong.event.UnreadChangedEvent
import com.gj.rong.intimacy.IntimacyChecker
import com.gj.rong.room.TimRoomController
import com.gj.rong.room.model.SquareInfo
import com.gj.rong.rx.BaseObserver
import com.gj.rong.utils.ConversationTypeUtils
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationResult
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function4
import io.reactivex.processors.ReplayProcessor
import io.reactivex.schedulers.Schedulers
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import org.greenrobot.eventbus.EventBus
import tv.guojiang.core.log.LogUtils
import tv.guojiang.core.rx.SchedulerTransformer
import tv.guojiang.core.util.UIUtils
import java.util.concurrent.TimeUnit

class ConversationListProvider {

    companion object {
        private const val TAG                     = "ConversationListProvider"

    }

    /**
     * Invoked only from load's onNext, with the full item list and the refresh flag; if it is read
     * before being assigned, Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var itemsChange: (result: ConversationsData)->Unit
    /**
     * Receives a Changer kind and a row index; Changer.ALL is always sent with -1. CHANGE notices
     * can also carry -1 when conversationFinder does not find the model (for example in
     * forceUpdateUserInfo or reSyncConversationStatus).
     */
    lateinit var adapterDataChange: (result: AdapterUI)->Unit
    /**
     * Holds the sentTime of the last non-official conversation on the previous Rong page, and is
     * the "before" bound for the next Rong page. Refresh resets it to 0.
     */
    private var lastConTime                     = 0L
    private var nextSeq                         = 0L            // tim会话拉取的偏移
    /**
     * Switches load(false) from TIM paging to Rong paging. It is also set to true when TIM returns
     * a null conversation list, so a null list ends TIM paging.
     */
    private var isTimConversationFinished       = false         // tim会话是否拉取完

    /**
     * Collects the disposables of the Rx chains below so that clear() can cancel every pending
     * load, lookup and delete together.
     */
    private val disposables = CompositeDisposable()

    /**
     * This single checker is shared by the finder, the handler and the items, so each put or
     * remove done here is seen by all three lookups.
     */
    private val conversationExistSearcher       = ConversationExistChecker()
    private val conversationFinder              = ConversationFinder(conversationExistSearcher)
    private val conversationHandler             = ConversationHandler(conversationExistSearcher)
    private val userInfosUpdater                = UserInfosUpdater(conversationHandler)                 // 会话用户信息更新
    /**
     * The queue hands batches of models to replaceUserInfosOnNewMsg, which reports success or
     * failure back through onUpdated.
     */
    private val newUserInfoQueue                = UserInfoQueue{ replaceUserInfosOnNewMsg(it) }         // 请求用户信息队列--等待被展示前请求
    private val normalsProvider                 = RongNormalConversationProvider()
    private val systemProvider                  = SystemConversationProvider()                          // 系统会话加载
    private val officialProvider                = RongOfficialConversationProvider()                     // 公户会话
    private val squaresInfoUpdater              = GroupSquaresUpdater()                                 // 广场更新
    /**
     * Created on first use, which is the first TIM page request, group quit or unread clear.
     */
    private val timRoomController: TimRoomController by lazy { TimRoomController() }                    // 群聊相关
    private val newMessageHandler               = NewMessageHandler(conversationHandler, conversationFinder)
    private val items                           = ConversationItems(conversationHandler, conversationExistSearcher)

    /**
     * 加载新的系统消息
     */
    private fun loadNewSystemMessages(){

        // Fire-and-forget: the result is dropped by SimpleObserver. It runs once for every
        // emission of the refresh zip in getTimConversationList.
        this.systemProvider.loadNewMessages().compose(SchedulerTransformer())
            .doOnSubscribe { disposables.add(it) }
            .subscribe(SimpleObserver<Any>())
    }

    /**
     * With isRefresh true, resets both paging cursors and fetches the first page from all four
     * sources. With false, continues TIM paging until it is finished, then pages Rong
     * conversations. Each page then goes through latest-message lookup, user-info and square
     * loading, and items.update, in that order.
     */
    fun load(isRefresh: Boolean) {
        val observable: Observable<out List<Any>> = if (isRefresh) {
            lastConTime = 0L
            isTimConversationFinished = false
            this.getTimConversationList(true, false)
        } else {
            if (!this.isTimConversationFinished) {
                getTimConversationList(false, false)
            } else {
                // 记录最后一条非官方会话的时间，作为下一页的起点
                this.normalsProvider.getConversationsBefore(lastConTime).doOnNext { list ->
                    for (i in list.size - 1 downTo 0) {
                        val conversation = list[i]
                        if (conversation.conversationType != RongOfficialConversationProvider.getConversationType()) {
                            lastConTime = conversation.sentTime
                            break
                        }
                    }
                }
            }
        }

        // Moves the following flatMaps off the UI thread; items and callbacks are touched only
        // after the later observeOn(ui).
        observable.observeOn(SchedulerProvider.background())
            .flatMap { findValidLatestMessages(it) }
            .flatMap { conversations ->
                userInfosUpdater.loadUserInfos(conversations, squaresInfoUpdater.getSquareInfo(), isRefresh)
            }
            .doOnNext { result ->
                replaceUserInfos(result.rongModels)
                // Square info is reloaded on every refresh and on any page where the loader
                // reported a square position; replaceSquareInfos accepts a null position.
                if (isRefresh || result.squarePos != null) {
                    replaceSquareInfos(result.squarePos)
                }
            }
            .observeOn(SchedulerProvider.ui())
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : BaseObserver<ConversationsLoadResult>() {
                override fun onNext(models: ConversationsLoadResult) {
                    val list = models.conversations
                    LogUtils.info(TAG, "本次加载到了 " + list.size + " 条会话" + isRefresh + ",总会话条数:" + items.allItems.size)
                    // Merging happens here on the UI scheduler, before both callbacks fire, so
                    // itemsChange always sees the updated list.
                    items.update(isRefresh, list)
                    LogUtils.info(TAG, "总会话条数:" + items.allItems.size)
                    itemsChange(ConversationsData(items.allItems, isRefresh))
                    adapterDataChange(AdapterUI(Changer.ALL, -1))
                    // If TIM paging ended during a refresh and fewer than 20 conversations
                    // arrived, the next page is chained at once. Example: 12 results with TIM
                    // finished call load(false), which takes the Rong branch with lastConTime
                    // still 0.
                    if (isRefresh && isTimConversationFinished && list.size < 20) {
                        load(false)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    LogUtils.info(TAG, "本次加载到了失败")
                }
            })
    }

    /**
     * On refresh, zips four sources and emits whatever items.merge returns. Otherwise it requests
     * one TIM page. The isAll flag skips the C2C and official-account filter and the orderKey
     * sort, and in the non-refresh path it also starts from offset 0.
     */
    private fun getTimConversationList(isRefresh: Boolean, isAll: Boolean): Observable<List<V2TIMConversation>> {
        if (isRefresh) {
            this.nextSeq = 0L

            // zip emits only after each of the four sources has emitted; one failing source fails
            // the whole refresh.
            return Observable.zip(
                this.officialProvider.getOfficialConversations(),
                this.officialProvider.getFamilyConversations(),
                this.normalsProvider.getTopConversations(),
                this.timRoomController.getConversationList(this.nextSeq, isAll),
                Function4<List<V2TIMConversation>, List<V2TIMConversation>, List<V2TIMConversation>, V2TIMConversationResult, List<V2TIMConversation>> { official, family, topList, timConversationResult ->
                    loadNewSystemMessages()
                    val conversationList = timConversationResult.conversationList
                    // Target ids of the Rong top conversations, used to drop TIM conversations
                    // with the same target so that a top conversation appears only once.
                    val topIds = topList.map { ConversationIds.getTargetId(it) }
                    val normals = ArrayList<V2TIMConversation>()
                    if (conversationList != null) {
                        // The finished flag from TIM is trusted only when a list came back; a null
                        // list is treated as finished below.
                        isTimConversationFinished = timConversationResult.isFinished
                        normals.addAll(conversationList.filter {
                            // Without isAll, keeps only C2C conversations whose user is not the
                            // official account; groups and the official chat come from the other
                            // sources.
                            isAll || (it.type == V2TIMConversation.V2TIM_C2C
                                    && it.userID != RongOfficialConversationProvider.getOfficialId())
                        })
                        // 去掉已在置顶列表中的会话
                        normals.removeAll { ConversationIds.getTargetId(it) in topIds }
                    } else {
                        isTimConversationFinished = true
                    }
                    nextSeq = timConversationResult.nextSeq
                    if (!isAll) {
                        // Sorts by orderKey, highest first. Example: keys 5, 9, 7 become 9, 7, 5.
                        normals.sortWith(Comparator { o1, o2 -> o2.orderKey.compareTo(o1.orderKey) })
                    }
                    LogUtils.info(TAG, "官方小蜜：" + official.size + "，家族会话:" + family.size
                            + ",融云置顶会话:" + topList.size + ",普通会话:" + (conversationList?.size ?: 0)
                            + ",nextSeq:" + nextSeq)
                    // The zip emits merge's return value, so downstream receives the merged list
                    // rather than the raw TIM page.
                    items.merge(official, family, topList, normals)
                }
            )
        }else{
            // The cursor and finished flag are updated in doOnNext before filtering. This means an
            // isAll request also overwrites nextSeq with the value TIM returns.
            return this.timRoomController.getConversationList(if (!isAll) nextSeq else 0L, isAll).doOnNext {
                this.isTimConversationFinished = if (it.conversationList != null) it.isFinished else true
                this.nextSeq = it.nextSeq
                LogUtils.info(TAG, "tim会话:" + (it.conversationList?.size ?: 0) + ",nextSeq:" + nextSeq)
            }.map { result ->
                val conversationList = result.conversationList
                if (conversationList != null) {
                    // Applies the same filter as the refresh path, but does no top-list
                    // de-duplication and no sorting.
                    conversationList.filter {
                        isAll || (it.type == V2TIMConversation.V2TIM_C2C
                                && it.userID != RongOfficialConversationProvider.getOfficialId())
                    }
                } else {
                    ArrayList<V2TIMConversation>()
                }
            }
        }
    }

    /**
     * With isMarkAsRead it returns only the Rong conversations. Otherwise it zips all TIM
     * conversations (isAll, from offset 0) with all Rong conversations into one list.
     */
    private fun getAllObservable(isMarkAsRead: Boolean = false): Observable<List<Any>> {
        return if (isMarkAsRead) {
            // The cast is unchecked because of generic erasure; it succeeds at runtime whatever
            // the element type is.
            this.normalsProvider.getAllConversations() as Observable<List<Any>>
        } else {
            Observable.zip(
                getTimConversationList(false, true),
                this.normalsProvider.getAllConversations(),
                BiFunction<List<V2TIMConversation>, List<Any>, List<Any>> { tims, others ->
                    val total = ArrayList<Any>()
                    // TIM entries come first and the Rong entries follow, so handlers that take
                    // this list see both kinds mixed.
                    total.addAll(tims)
                    total.addAll(others)
                    total
                })
        }
    }

    /**处理最后一条可见消息*/
    private fun findValidLatestMessage(conversation: Conversation){

        // After the handler resolves a visible latest message, this patches the matching model in
        // place and refreshes its row.
        this.conversationHandler.findValidLatestMessage(conversation)
            .observeOn(SchedulerProvider.ui())
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : SimpleObserver<Conversation>() {
                override fun onNext(t: Conversation) {
                    val index = conversationFinder.indexOfConversation(items.allItems, t)
                    val size = items.allItems.size
                    // Patches only when the conversation was found; the CHANGE notice below is
                    // still sent, with -1 when the conversation was not found.
                    if (index >= 0 && size >= index) {
                        val rongModel = items.allItems[index] as? RongModel
                        rongModel?.latestMessage = t.latestMessage
                        // Keeps the later of the sent and received times. Example: sent 1000 and
                        // received 1200 store 1200.
                        rongModel?.sentTime = if (t.sentTime > t.receivedTime) t.sentTime else t.receivedTime
                    }
                    LogUtils.warn(TAG, "新消息来时替换 LatestMessage 成功啦，去更新 " + index + " 号位置的 UI")
                    adapterDataChange(AdapterUI(Changer.CHANGE, index))
                }
            })
    }


    private fun findValidLatestMessages(conversations: List<Any>): Observable<List<Any>> {
        // ReplayProcessor buffers every emission. The lookup can therefore start now, be
        // registered in disposables, and still deliver its result, errors and completion to a
        // subscriber that attaches later.
        val publisher = ReplayProcessor.create<List<Any>>()
        // Subscribes eagerly, when this method is called, not when the returned Observable is
        // subscribed.
        Observable.just(conversations)
            .flatMap { this.conversationHandler.findValidLatestMessages(conversations) }
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : Observer<List<Any>> {
                // Left empty because doOnSubscribe above already adds the disposable to
                // disposables.
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: List<Any>) {
                    publisher.onNext(t)
                }

                override fun onError(e: Throwable) {
                    publisher.onError(e)
                }

                override fun onComplete() {
                    publisher.onComplete()
                }
            })
        return publisher.toObservable()
    }

    private fun replaceUserInfosOnNewMsg(rongModels: List<RongModel>) {
        LogUtils.infoForce(TAG, "加载新的用户信息中......", true)
        // The batch is passed back with the outcome so the queue can settle exactly those models.
        this.replaceUserInfos(rongModels) { this.newUserInfoQueue.onUpdated(it, rongModels) }
    }

    private fun replaceUserInfos(rongModels: List<RongModel>, block: ((Boolean) -> Unit)? = null) {
        // An empty list is filtered out, so no update runs, no notice is sent and block is never
        // invoked.
        Observable.just(rongModels)
            .filter { it.isNotEmpty() }
            .flatMap { this.userInfosUpdater.updateUserInfos(rongModels) }
            .compose(SchedulerTransformer())
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : SimpleObserver<List<RongModel>>() {
                override fun onNext(t: List<RongModel>) {
                    LogUtils.verbose(TAG, "替换 RongModel 中的用户信息成功啦，去 notifyDataSetChange")
                    adapterDataChange(AdapterUI(Changer.ALL, -1))
                    block?.invoke(true)
                }

                override fun onError(e: Throwable) {
                    LogUtils.verbose(TAG, "加载用户信息失败了.... " + e.cause?.message)
                    // On failure, block receives false on the UI thread; on success, it receives
                    // true from onNext after a full-list notice.
                    UIUtils.runOnUiThread(Runnable { block?.invoke(false) })
                }
            })
    }

    /**
     *  收到新消息后，当列表中找不到对应的items会插入到指定位置。 此时需要重新拉取对应rongModels的用户信息--异步请求
     * */
    private fun getUserInfosOnNewMessage(rongModelPos: RongModelPos) {
        val rongModel   = rongModelPos.rongModel
        val group       = rongModel.timConversation
        // Groups whose groupType is "Public" reload square info instead of entering the user-info
        // queue.
        if ("Public" == group?.groupType) {
            this.replaceSquareInfos(rongModelPos)
            return
        }
        this.newUserInfoQueue.add(rongModel)
    }

    /**
     * 加载广场信息
     */
    private fun replaceSquareInfos(family: RongModelPos?) {
        // family is null when a refresh found no square position. Then only the shared square info
        // and the fixed rows 0 and 1 are refreshed.
        this.squaresInfoUpdater.loadSquareInfo()
            .compose(SchedulerTransformer())
            .doOnSubscribe { disposables.add(it) }
            .doOnNext {
                // Without a target model, this step is skipped and the square info itself still
                // reaches onNext.
                family ?: return@doOnNext
                val imUserInfo: IMUserInfo  = IMUserInfo()
                imUserInfo.nickname         = it.detail?.name
                imUserInfo.headPic          = it.detail?.avatar
                this.squaresInfoUpdater.setUserInfo(imUserInfo)
                family.rongModel.userInfo = imUserInfo
                // The position is looked up again after the async load, because rows may have
                // moved while it was pending.
                family.position = this.conversationFinder.indexOf(this.items.allItems, family.rongModel)
            }.subscribe(object : BaseObserver<SquareInfo>() {
                override fun onNext(t: SquareInfo) {
                    items.updateSquareInfo(t)
                    adapterDataChange(AdapterUI(Changer.CHANGE, 0))
                    // A missing detail name is treated as the square being gone; a present name
                    // refreshes fixed row 1.
                    if (t.detail?.name == null) {
                        if (family != null) {
                            val groupID = family.rongModel.timConversation?.groupID
                            if (groupID != null) {
                                // 广场已不存在，退出群聊并移除会话
                                timRoomController.quitGroup(groupID, null)
                                items.remove(family.rongModel, family.position)
                                UserInfoConfig.getInstance().fid = ""
                                setFamilyConversationSize(0)
                                adapterDataChange(AdapterUI(Changer.REMOVE, 1))
                            }
                        }
                    } else {
                        adapterDataChange(AdapterUI(Changer.CHANGE, 1))
                    }
                    val position = family?.position ?: -1
                    if (position != -1) {
                        adapterDataChange(AdapterUI(Changer.CHANGE, position))
                    }
                }
            })
    }


    /**
     * Returns the unread count of the conversation when a non-group Rong Message is placed in the
     * list. It returns 0 when the handler already consumed the message, when it is not a Message,
     * or when it is a group message.
     */
    fun handleNewMsg(newMessage: Any): Int {
        val handled = this.newMessageHandler.handle(newMessage)
        // 收到新消息后
        if (!handled && newMessage is Message) {
            // Group messages leave the list untouched and count as 0 unread.
            if (Conversation.ConversationType.GROUP == newMessage.conversationType) {
                return 0
            }
            // 根据新消息找到对应的 item
            val handleResult = this.newMessageHandler.handleMessage(this.items.allItems, newMessage, false)
            val rongModel    = handleResult.rongModel

            val conversation        = rongModel.conversation
            val validLatestMessage  = handleResult.isValidLatestMessage

            // The double-bang throws NullPointerException if handleMessage yields a model without
            // a Rong conversation.
            val unreadMessageCount  = conversation!!.unreadMessageCount
            val isOfficialMsg       = newMessage.conversationType == RongOfficialConversationProvider.getConversationType()
            val oldPos              = handleResult.position

            // 计算当前的新消息需要插入到列表哪个位置
            val newPos = if (isOfficialMsg) {
                this.items.officialPosition()
            } else if (conversation.isTop) {
                this.items.topPosition()
            } else {
                this.items.normalPosition()
            }

            LogUtils.debug(TAG, "当前的新消息 latestMessage 是否有效：$validLatestMessage")

            when {
                // 未找到对应的老的 item，则将新的会话插入到新的 pos
                oldPos == -1 -> {
                    LogUtils.debug(TAG, "新消息来时，未在会话列表中找到与 ${conversation.targetId} 对应的对话，需要插入到 $newPos 号位置")
                    if (isOfficialMsg) {
                        this.items.insertOfficial(newPos, rongModel)
                    } else {
                        this.items.insert(newPos, rongModel)
                    }
                    // Registering the new model lets later messages for the same target find it
                    // instead of inserting it twice.
                    this.conversationExistSearcher.put(conversation.targetId, rongModel)
                    this.adapterDataChange(AdapterUI(Changer.INSERT, newPos))
                    // 收到消息后，记录插入到的位置
                    handleResult.position = newPos
                    // 拉取对应 rongModels 的用户信息
                    this.getUserInfosOnNewMessage(handleResult)
                }
                // 找到对应的老的 item，位置不变，只更新即可
                oldPos == newPos -> {
                    LogUtils.warn(TAG, "新消息来时，在会话列表中找到了与 ${conversation.targetId} 对应的对话，需要更新 $newPos 号位置")
                    this.adapterDataChange(AdapterUI(Changer.CHANGE, oldPos))
                }
                // 找到对应的老的 item，需要将旧的 item 删除，将新消息插入到新的位置
                else -> {
                    LogUtils.warn(TAG,
                        "新消息来时，在会话列表中找到了与 ${conversation.targetId} 对应的对话，需要先从 $oldPos 号位置删除，再添加到 $newPos 号位置")
                    // Two rows move here, so a full refresh is sent instead of a single row
                    // notice.
                    this.items.removeAt(oldPos)
                    this.items.insert(newPos, rongModel)

                    this.adapterDataChange(AdapterUI(Changer.ALL, -1))
                }
            }

            // When the handler marked the latest message as invalid, an async lookup later
            // replaces it and refreshes that row.
            if (!validLatestMessage) this.findValidLatestMessage(conversation)
            return unreadMessageCount
        }

        return 0
    }

    fun hasUnreadMsgs(): Boolean = this.conversationHandler.hasUnread()

    /**
     * Clears unread state only on the Rong conversations, on the background scheduler. It then
     * zeroes unreadCount on every RongModel in items and notifies once. block and the full refresh
     * run 200 ms after UnreadChangedEvent is sent.
     */
    fun ignoreAllUnread(block: ((Boolean)->Unit)? = null) {

        this.getAllObservable(true)
            .doOnSubscribe { disposables.add(it) }
            .observeOn(SchedulerProvider.background())
            .doOnNext {
                this.conversationHandler.clearUnread(it)
            }
            .observeOn(SchedulerProvider.ui())
            .flatMap { Observable.fromIterable(this.items.getRongModels()) }
            .doOnNext { it.unreadCount = 0 }
            .toList()
            .toObservable()
            .subscribe(object : SimpleObserver<List<RongModel>>() {
                override fun onNext(t: List<RongModel>) {
                    RxBus.getInstance().send(UnreadChangedEvent())
                    UIUtils.runOnUiThreadDelayed(Runnable {
                        block?.invoke(true)
                        adapterDataChange(AdapterUI(Changer.ALL, -1))
                    }, 200L)
                }
            })
    }


    /**
     * Moves the model into the top section only after the handler succeeds. If the model has left
     * the list, nothing is moved and no event is sent. On failure, SetTopEvent(false) is sent and
     * a RongConversationException tip is shown.
     */
    fun setToTop(rongModel: RongModel){
        this.conversationHandler.setTop(rongModel)
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : BaseObserver<RongModel>() {
                override fun onNext(t: RongModel) {
                    val oldPos = conversationFinder.indexOf(items.allItems, rongModel)
                    if (oldPos < 0) {
                        return
                    }
                    // moveToTop runs inside the log expression; its return value, the new row, is
                    // only logged.
                    LogUtils.info(TAG, "置顶时，从 " + oldPos + " 移除，并添加到 " + items.moveToTop(rongModel, oldPos) + " 位置")
                    adapterDataChange(AdapterUI(Changer.ALL, -1))
                    RxBus.getInstance().send(SetTopEvent(true))
                }

                override fun onError(e: Throwable) {
                    RxBus.getInstance().send(SetTopEvent(false))
                    showHintMsg(e)
                }
            })
    }

    /*** 取消置顶*/
    fun cancelToTop(rongModel: RongModel){
        // Mirrors setToTop: the model is moved out of the top section only after the handler
        // confirms, and failures send SetTopEvent(false).
        this.conversationHandler.cancelTop(rongModel)
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : BaseObserver<RongModel>() {
                override fun onNext(t: RongModel) {
                    val oldPos = conversationFinder.indexOf(items.allItems, rongModel)
                    if (oldPos < 0) {
                        return
                    }
                    LogUtils.info(TAG, "取消置顶时，从 " + oldPos + " 移除，并添加到 " + items.moveOutOfTop(rongModel, oldPos) + " 位置")
                    RxBus.getInstance().send(SetTopEvent(true))
                    adapterDataChange(AdapterUI(Changer.ALL, -1))
                }

                override fun onError(e: Throwable) {
                    RxBus.getInstance().send(SetTopEvent(false))
                    showHintMsg(e)
                }
            })
    }

    /**
     * Acts only on C2C TIM conversations. If the model is not in the list and the user is
     * intimate, the conversation is posted in an IntimacyConversationEvent. If it is present,
     * unread is cleared and the avatar, nickname and remark are copied over.
     */
    fun resortConversation(copied: RongModel) {
        val timConversation = copied.timConversation
        if (timConversation == null || V2TIMConversation.V2TIM_C2C != timConversation.type) return
        // 找到旧的 pos
        val oldPos = this.conversationFinder.indexOf(this.items.allItems, copied)
        val size = this.items.allItems.size
        if (oldPos < 0 || size < oldPos) {
            // A missing intimacy level counts as 0.
            if (IntimacyChecker.isIntimate(copied.userInfo?.intimacyLevel ?: 0)) {
                val ignoreData = ArrayList<V2TIMConversation>()
                ignoreData.add(copied.timConversation!!)
                EventBus.getDefault().post(IntimacyConversationEvent(ignoreData, true))
            }
        } else {
            val rongModel = this.items.allItems[oldPos] as? RongModel
            if (rongModel != null) {
                rongModel.unreadCount = 0
                // The fields are copied onto the existing userInfo only; when that model has no
                // userInfo, nothing is copied.
                rongModel.userInfo?.headPic = copied.userInfo?.headPic
                rongModel.userInfo?.nickname = copied.userInfo?.nickname
                rongModel.userInfo?.remark = copied.userInfo?.remark
                // 清除未读后需要更新 item
                this.conversationHandler.markRead(rongModel.targetId)
                this.adapterDataChange(AdapterUI(Changer.CHANGE, oldPos))
            }
        }
    }

    /**
     * Deletes the stored gift messages for the target on the io scheduler; the completion result
     * is not observed.
     */
    fun deleteByTargetId(targetId: String) {
        LogUtils.info(TAG, "删除礼物消息" + targetId)
        val database = AppDatabase.getAppDataBase()
        database.giftMessageDao().deleteByTargetId(targetId)
            .doOnSubscribe { disposables.add(it) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    fun forceUpdateUserInfo(rongModel: RongModel){

        // The CHANGE notice uses the model's current index, which is -1 when the model is no
        // longer listed.
        this.userInfosUpdater.forceUpdate(rongModel)
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : BaseObserver<RongModel>() {
                override fun onNext(t: RongModel) {
                    val index = conversationFinder.indexOf(items.allItems, rongModel)
                    LogUtils.info(TAG, "点击 index: " + index + " 时更新用户：" + rongModel.userInfo?.nickname
                            + " 的用户信息，互关：" + t.userInfo?.isMutualFollow + ", " + rongModel.userInfo?.isMutualFollow)
                    adapterDataChange(AdapterUI(Changer.CHANGE, index))
                }
            })
    }

    fun updateConversationUndisturbedStatus(rongModel: RongModel) {

        // Changes nothing in the model; it only reports a row change at the model's current index.
        val pos               = this.conversationFinder.indexOf(this.items.allItems, rongModel)
        adapterDataChange(AdapterUI(Changer.CHANGE, pos))
    }

    fun clearUnreadStatus(rongModel: RongModel){

        // Zeroes the count locally only; conversationHandler.markRead is not called here.
        rongModel.unreadCount = 0
        val pos               = this.conversationFinder.indexOf(this.items.allItems, rongModel)
        adapterDataChange(AdapterUI(Changer.CHANGE, pos))
    }

    fun setFamilyConversationSize(size: Int) {
        this.items.setFamilySize(size)
    }


    fun clearAllData() {
        this.items.clearAll()
        this.adapterDataChange(AdapterUI(Changer.ALL, -1))
    }

    fun clearC2CData() {
        this.items.clearC2C()
        this.adapterDataChange(AdapterUI(Changer.ALL, -1))
    }

    /**
     * Deletes every TIM and Rong conversation through the handler, which emits each deleted
     * conversation. Per conversation, cached user info and gift messages are dropped in the
     * background, and the existence entry is dropped on the UI scheduler. C2C data is cleared on
     * both success and failure.
     */
    fun deleteAll(filterToTop: Boolean, block: ((Boolean)->Unit)? = null) {

        this.getAllObservable(false)
            .doOnSubscribe { disposables.add(it) }
            .observeOn(SchedulerProvider.background())
            .flatMap { this.conversationHandler.deleteAll(it, this.items) }
            .doOnNext { conversation ->
                var targetId: String? = null
                // Only the two known conversation kinds yield a target id; any other emitted value
                // is skipped in both steps.
                if (conversation is V2TIMConversation) {
                    targetId = ConversationIds.getTargetId(conversation)
                } else if (conversation is Conversation) {
                    targetId = conversation.targetId
                }
                if (targetId != null) {
                    this.userInfosUpdater.remove(targetId)
                    this.deleteByTargetId(targetId)
                }
            }
            .observeOn(SchedulerProvider.ui())
            .doOnNext { conversation ->
                var targetId: String? = null
                if (conversation is V2TIMConversation) {
                    targetId = ConversationIds.getTargetId(conversation)
                } else if (conversation is Conversation) {
                    targetId = conversation.targetId
                }
                if (targetId != null) {
                    this.conversationExistSearcher.remove(targetId)
                }
            }
            .map { 0.toByte() }
            .toList()
            .toObservable()
            .compose(SchedulerTransformer())
            .subscribe(object : SimpleObserver<List<Byte>>() {
                override fun onNext(t: List<Byte>) {
                    clearC2CData()
                    block?.invoke(true)
                    RxBus.getInstance().send(UnreadChangedEvent())
                    UIUtils.showToastById(R.string.im_delete_success)
                }

                override fun onError(e: Throwable) {
                    clearC2CData()
                    block?.invoke(false)
                }
            })
    }

    fun deleteTimFamily(model: RongModel) {
        // Without a TIM conversation, the call does nothing.
        val conversation = model.timConversation ?: return

        this.conversationHandler.deleteTimConversation(conversation, true)
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : BaseObserver<Any>() {
                override fun onNext(con: Any) {
                    // Only C2C conversations show the success toast and drop gift messages; the
                    // list removal below applies to both kinds.
                    if (conversation.type == V2TIMConversation.V2TIM_C2C) {
                        UIUtils.showToastById(R.string.im_delete_success)
                        deleteByTargetId(conversation.userID)
                    }
                    val pos = conversationFinder.indexOf(items.allItems, model)
                    if (pos < 0) {
                        return
                    }
                    items.remove(model, pos)
                    // Removing the family conversation also clears the stored family id and resets
                    // the family section size to 0.
                    UserInfoConfig.getInstance().fid = ""
                    setFamilyConversationSize(0)
                    conversationExistSearcher.remove(model.targetId)
                    adapterDataChange(AdapterUI(Changer.REMOVE, pos))
                }

                override fun onError(e: Throwable) {
                    showHintMsg(e)
                }
            })
    }

    fun delete(rongModel: RongModel) {
        val conversation = rongModel.timConversation ?: return

        // Deletes the conversation first, then its cached user info; the list changes only after
        // both succeed.
        this.conversationHandler.delete(rongModel)
            .flatMap { this.userInfosUpdater.deleteUserInfo(rongModel) }
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : BaseObserver<RongModel>() {
                override fun onNext(t: RongModel) {
                    if (conversation.type == V2TIMConversation.V2TIM_C2C) {
                        deleteByTargetId(ConversationIds.getTargetId(conversation))
                    }
                    val pos = conversationFinder.indexOf(items.allItems, rongModel)
                    if (pos < 0) {
                        return
                    }
                    items.remove(rongModel, pos)
                    conversationExistSearcher.remove(ConversationIds.getTargetId(conversation))
                    adapterDataChange(AdapterUI(Changer.REMOVE, pos))
                }

                override fun onError(e: Throwable) {
                    showHintMsg(e)
                }
            })
    }

    private fun showHintMsg(cause: Throwable?) {
        // Only RongConversationException carries a tip that is shown; other errors are silent.
        if (cause is RongConversationException) {
            UIUtils.showToast(cause.tip)
        }
    }

    /**
     * 定时重新同步会话状态
     */
    private fun reSyncConversationStatus(rongModelUpdate: RongModelUpdate) {
        // Emits three ticks one second apart. Each tick re-syncs the model's status and refreshes
        // its row at the current index.
        Observable.interval(1L, TimeUnit.SECONDS)
            .take(3L)
            .observeOn(SchedulerProvider.ui())
            .flatMap { this.conversationHandler.reSyncStatus(rongModelUpdate) }
            .doOnSubscribe { disposables.add(it) }
            .subscribe(object : SimpleObserver<RongModelUpdate>() {
                override fun onNext(t: RongModelUpdate) {
                    val rongModel = t.rongModel
                    val index = conversationFinder.indexOf(items.allItems, rongModel)
                    adapterDataChange(AdapterUI(Changer.CHANGE, index))
                }
            })
    }

    /**
     * 返回会话列表时重新排序
     */
    private fun sortConversationUIOnBack(rongModelUpdate: RongModelUpdate) {
        val rongModel = rongModelUpdate.rongModel
        val index = this.conversationFinder.indexOf(this.items.allItems, rongModel)
        if (rongModelUpdate.isOnlyUnreadChanged) {
            LogUtils.info(TAG, "回来时仅仅更新未读")
            adapterDataChange(AdapterUI(Changer.CHANGE, index))
        } else if (index < this.items.topPosition()) {
            LogUtils.info(TAG, "回来时仅仅更新官方小密")
            adapterDataChange(AdapterUI(Changer.CHANGE, index))
        } else if (rongModel.isTop) {
            // Example: topPosition 2 and topOffset 1 give newPos 3; if the model is already at 3,
            // only its row is refreshed.
            val newPos = this.items.topPosition() + this.conversationFinder.topOffset(rongModel, this.items.getTopModels())
            if (index == newPos) {
                LogUtils.info(TAG, "回来时仅仅更新到置顶区第一条")
                adapterDataChange(AdapterUI(Changer.CHANGE, index))
            } else {
                this.items.moveToTop(rongModel, index, newPos)
                adapterDataChange(AdapterUI(Changer.ALL, -1))
                LogUtils.info(TAG, "回来时置顶区，从 " + index + " 更新到 " + newPos + " ")
            }
        } else {
            // The same rule applies in the normal section: normalPosition plus normalOffset, with
            // a full refresh only when the row actually moves.
            val newPos = this.items.normalPosition() + this.conversationFinder.normalOffset(rongModel, this.items.getNormalModels())
            if (index == newPos) {
                adapterDataChange(AdapterUI(Changer.CHANGE, index))
                LogUtils.info(TAG, "回来时普通区域，重新更新到非置顶区，index = " + index)
            } else {
                LogUtils.info(TAG, "回来时从 " + index + " 更新到 " + newPos + " ")
                this.items.remove(rongModel, index)
                this.items.insert(newPos, rongModel)
                adapterDataChange(AdapterUI(Changer.ALL, -1))
            }
        }
    }

    fun findLatestUnreadConversation(block: (Int) -> Unit) {
        // Negative results are filtered out, so block is called only with a valid index.
        this.conversationHandler.findLatestUnread(this.items.allItems)
            .compose(SchedulerTransformer())
            .doOnSubscribe { disposables.add(it) }
            .filter { it >= 0 }
            .doOnNext { block(it) }
            .subscribe(SimpleObserver<Any>())
    }

    fun clearTimUnreadStatus(v2TIMConversation: V2TIMConversation) {
        this.timRoomController.clearUnread(v2TIMConversation)
    }

    fun clear() {
        this.newUserInfoQueue.clear()
        // CompositeDisposable.clear disposes the current subscriptions but stays usable, so later
        // loads still register.
        this.disposables.clear()
    }

    /**
     * For each incoming TIM conversation, this records read or unread state, finds the model by
     * conversationID or builds a placeholder, and picks a position. New C2C conversations also
     * fetch their Rong conversation. The model is then inserted, updated in place, or moved.
     */
    fun handleTimConversation(conversations: List<V2TIMConversation>, isNewAdd: Boolean) {
        for (newConversation in conversations) {
            // 记录会话是否有未读
            if (newConversation.unreadCount > 0) {
                this.conversationHandler.markUnread(ConversationIds.getTargetId(newConversation))
            } else {
                this.conversationHandler.markRead(ConversationIds.getTargetId(newConversation))
            }
            val allItems = this.items.allItems
            val index = allItems.indexOfFirst {
                it is RongModel && it.timConversation != null
                        && it.timConversation!!.conversationID == newConversation.conversationID
            }
            val rongModel = if (index == -1) {
                // The placeholder uses the target id as both uid and nickname, and needRefresh
                // marks it for a later user-info load.
                val imUserInfo = IMUserInfo()
                imUserInfo.needRefresh = true
                imUserInfo.nickname = ConversationIds.getTargetId(newConversation)
                imUserInfo.uid = ConversationIds.getTargetId(newConversation)
                RongModel(newConversation, imUserInfo)
            } else {
                allItems[index] as RongModel
            }

            val isOfficialId = ConversationIds.getTargetId(newConversation) == RongOfficialConversationProvider.getOfficialId()
            val isPublicGroup = "Public" == newConversation.groupType

            val newPos: Int
            // An unchanged orderKey, or any public group, keeps the current row. Example: the
            // model is at 5 with the same orderKey, so newPos is 5 and only row 5 is refreshed.
            if (index != -1 && (newConversation.orderKey == rongModel.timConversation!!.orderKey || isPublicGroup)) {
                // 顺序未变，位置不变
                newPos = index
            } else {
                // The new conversation is stored before the section is chosen, so isTop is read
                // against the updated model.
                rongModel.timConversation = newConversation
                newPos = if (isOfficialId) {
                    this.items.officialPosition()
                } else if (isPublicGroup) {
                    this.items.squarePosition()
                } else if (rongModel.isTop) {
                    this.items.topPosition()
                } else {
                    this.items.normalPosition()
                }
            }

            if (index == -1 && newConversation.type == V2TIMConversation.V2TIM_C2C) {
                // 单聊需要查询对应的融云会话
                val conversationType = ConversationTypeUtils.getConversationType(ConversationIds.getTargetId(newConversation))
                // The callback is async, so its row is looked up again when the callback arrives;
                // on error, the Rong conversation is simply left unset.
                RongIMClient.getInstance().getConversation(conversationType, ConversationIds.getTargetId(newConversation), object :
                    RongIMClient.ResultCallback<Conversation>() {
                    override fun onSuccess(conversation: Conversation?) {
                        rongModel.conversation = conversation
                        adapterDataChange(AdapterUI(Changer.CHANGE, conversationFinder.indexOf(items.allItems, rongModel)))
                    }

                    override fun onError(errorCode: RongIMClient.ErrorCode?) {
                    }
                })
            }

            when {
                // 未找到会话则添加
                index == -1 -> {
                    LogUtils.debug(TAG, "新消息来时，未在会话列表中找到与 ${ConversationIds.getTargetId(newConversation)} 对应的对话，需要插入到 $newPos 号位置")
                    if (isOfficialId) {
                        this.items.insertOfficial(newPos, rongModel)
                    } else {
                        this.items.insert(newPos, rongModel)
                    }
                    this.conversationExistSearcher.put(ConversationIds.getTargetId(newConversation), rongModel)
                    this.adapterDataChange(AdapterUI(Changer.INSERT, newPos))
                    // 拉取新的用户信息、广场信息
                    this.getUserInfosOnNewMessage(RongModelPos(rongModel, newPos, true))
                }
                // 位置未变则更新
                newPos == index -> {
                    LogUtils.warn(TAG, "新消息来时，在会话列表中找到了与 ${ConversationIds.getTargetId(newConversation)} 对应的对话，需要更新 $newPos 号位置")
                    rongModel.timConversation = newConversation
                    this.adapterDataChange(AdapterUI(Changer.CHANGE, newPos))
                }
                // 会话更新，需要重新排序
                else -> {
                    LogUtils.warn(TAG,
                        "新消息来时，在会话列表中找到了与 ${ConversationIds.getTargetId(newConversation)} 对应的对话，需要先从 $index 号位置删除，再添加到 $newPos 号位置")
                    this.items.removeAt(index)
                    rongModel.timConversation = newConversation
                    this.items.insert(newPos, rongModel)
                    this.adapterDataChange(AdapterUI(Changer.ALL, -1))
                }
            }
        }
    }

    /**
     * Matches on userInfo uid, copies the argument's userInfo and TIM conversation onto the listed
     * model, and returns that model; otherwise it returns the argument unchanged. Two null uids
     * also count as a match.
     */
    fun getRongmodel(r: RongModel): RongModel {
        for (it in this.items.allItems){
            if(it is RongModel){
                if (it.userInfo?.uid == r.userInfo?.uid) {
                    it.userInfo = r.userInfo
                    it.timConversation = r.timConversation
                    return it
                }
            }
        }
        return r
    }
}
