/*
 * Drives a git commit dialog for developer-portal metadata. It reads a JSON GitContext from the
 * form's "gitContext" custom parameter and fills the commit grid with deploy files for one page,
 * script, cloud or BOTP rule set. For an app it first shows a chooser grid of the app's app, page
 * and script entries, filtered to those git reports as added, untracked or modified. The plugin
 * has no instance fields, so state between events lives only in the data model and the page cache
 * (app id, chosen ids, clicked row index, expand state). Compare links open a diff or merge form
 * whose close callbacks mark rows as already saved. Commit writes the remaining rows into the
 * local repository, commits all listed files and returns the result to the parent form.
 */
package kd.bos.devportal.git.pluginnew;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitDiffContext;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.git.GitSaveFileHandler;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.git.GitUtil;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;

/**
 * 提交页面插件
 */
public class GitCommitPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridColAllCheckedListener, EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(GitCommitPlugin.class);
    /**
     * 地址
     */
    private static final String KEY_GITURL = "giturl";
    /**
     * 分支
     */
    private static final String KEY_GITBRANCH = "gitbranch";
    /**
     * 提交说明
     */
    private static final String KEY_ANNOTATION = "annotation";
    /**
     * 本地仓库
     */
    private static final String KEY_GITREPOSITORY = "gitrepository";
    /**
     * git文件路径
     */
    private static final String KEY_GITROOTPATH = "gitrootpath";

    /**
     * 表单页面id
     */
    private static final String KEY_PAGEIDS = "pageids";

    /**
     * 提交
     */
    private static final String COMMIT = "btnok";

    /**
     * 提交并推送
     */
    private static final String COMMIT_PUSH = "commitpush";

    /**
     * 扩展时切换显隐的面板
     */
    private static final String IMAGEAP = "imagepanel";

    /**
     * 提交说明 扩展
     */
    private static final String EXPAND = "expand";

    /**
     * 存储提交说明扩展的状态
     */
    private static final String PICTURE_STATUS = "pictureStatus";

    /**
     * 未扩展
     */
    private static final String PICTURE_EXPAND = "0";

    /**
     * 已扩展
     */
    private static final String PICTURE_COLLAPSE = "1";

    /**
     * 文件合并状态
     */
    private static final String FILE_STATUS = "filestatus";

    /**
     * 操作
     */
    private static final String OPERATE = "operate";

    /**
     * 分支
     */
    public static final String GITBRANCH = "gitbranch";


    /**
     * git仓库
     */
    public static final String PERSONALGITREPOSITORY = "personalgitrepository";

    /**
     * 提交文件列表
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 应用下文件
     */
    private static final String FILE_ENTRY_ENTITY = "fileentryentity";

    /**
     * 提交文件列表面板
     */
    private static final String COMMIT_PANEL = "commitfilepanel";

    /**
     * 提交说明面板
     */
    private static final String COMMIT_MESSAGE_PANEL = "commitmessagepanel";

    /**
     * 选择文件面板
     */
    private static final String CHOOSE_FILE_PANEL = "choosefilepanel";

    /**
     * 上一步
     */
    private static final String LAST_STEP = "laststep";

    /**
     * 下一步
     */
    private static final String NEXT_STEP = "nextstop";

    /**
     * 刷新状态
     */
    private static final String UPDATE_STATUS = "updatestatus";

    /**
     * 元数据列表应用id
     */
    private static final String BIZAPPID = "bizappid";

    /**
     * 元数据列表勾选
     */
    private static final String SELECT = "select";

    /**
     * 元数据名称
     */
    private static final String NAME = "name";

    /**
     * 元数据编码
     */
    private static final String NUMBER = "number";

    /**
     * 元数据id
     */
    private static final String ID = "id";

    /**
     * 单元id
     */
    private static final String UNIT_ID = "unitid";

    /**
     * 单元名称
     */
    private static final String UNIT_NAME = "unitname";

    /**
     * 元数据状态
     */
    private static final String CHOOSE_FILE_STATUS = "choosefilestatus";

    /**
     * 元数据文件名
     */
    private static final String FILE_NAME = "filename";

    /**
     * 元数据类型
     */
    private static final String TYPE = "type";

    /**
     * 表单类型
     */
    private static final String PAGE = "page";
    /**
     * 脚本类型
     */
    private static final String KS = "ks";

    /**
     * 元数据提交针对 最后提交标志
     */
    private static final String LAST = "last";

    /**
     * 元数据提交针对 当前提交标志
     */
    private static final String CURRENT = "current";

    /**
     * 元数据内容
     */
    private static final String CONTENT = "content";

    /**
     * 脚本编码属性
     */
    private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";

    /**
     * 编码key
     */
    private static final String KEY_NUMBER = "number";

    /**
     * 云类型
     */
    private static final String CLOUD = "cloud";

    /**
     * 应用
     */
    private static final String APP = "app";

    /**
     * 是否保存
     */
    private static final String IS_SAVE = "issave";

    /**
     * 最后提交commitId
     */
    private static final String COMMIT_ID = "commitId";

    /**
     * 当前提交commitid
     */
    private static final String CURRENT_COMMIT_ID = "currentCommitId";

    /**
     * gitrepository
     */
    private static final String ADDRESS = "address";

    /**
     * gitbranch
     */
    private static final String BRANCH = "branch";

    /**
     * Resource project name passed to every ResManager.loadKDString call, so the localized texts
     * resolve from this plugin's resource bundle.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * 初始化方法
     */
    @Override
    public void initialize() {
        // The commit grid gets a package-data hook so rows already equal to the last commit lose
        // their compare link; see packageData.
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addPackageDataListener(this::packageData);

        // The chooser grid gets a bind-data listener so its status column can be coloured per row
        // in entryGridBindData.
        EntryGrid fileEntryGrid = this.getView().getControl(FILE_ENTRY_ENTITY);
        fileEntryGrid.addDataBindListener(this);
    }

    /**
     * 注册监听
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e){
        // These six keys are exactly the cases handled in click(); a button whose key is missing
        // here would never reach that switch.
        this.addClickListeners(EXPAND, COMMIT, COMMIT_PUSH, NEXT_STEP, LAST_STEP, UPDATE_STATUS);

        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        // The hyperlink listener serves the operate column of the commit grid, and the
        // col-all-checked listener serves the select column of the chooser grid.
        entryGrid.addHyperClickListener(this);
        EntryGrid fileEntryGrid = this.getView().getControl(FILE_ENTRY_ENTITY);
        fileEntryGrid.addColAllCheckedListener(this);
    }

    /**
     * 初始化数据
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e){
        //提交说明扩展默认状态
        this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);

        //隐藏选择列排序和过滤
        hideSelectOrderAndFilter();

        // The context arrives as a JSON string and is deserialized again in every handler that
        // needs it, because nothing is kept on the plugin instance between requests.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String gitContext = (String) formShowParameter.getCustomParam("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);

        //设置视图显示
        this.switchViewVisible();
        //仓库地址
        String gitRepository = context.getPersonalGitRepository();

        // The repository and branch are only shown as label text here; later steps read them from
        // the context again rather than from these labels.
        String gitBranch = context.getGitBranch();
        Label addressLabel = this.getView().getControl(ADDRESS);
        Label branchLabel = this.getView().getControl(BRANCH);
        addressLabel.setText(gitRepository);
        branchLabel.setText(gitBranch);

        // The context type picks where the deploy files come from: page, script, app, cloud or one
        // of the three BOTP rule kinds; any other type leaves the commit grid empty before
        // compareContent runs.
        String type = context.getType();
        String id = context.getId();
        if (PAGE.equals(type)) {
            // 单个页面
            List<DeployFile> list = MetadataDao.getFormDeployFile(id);
            // Files that GitOperationUtil marks as ignored are dropped before any row is created,
            // so they can never be written or committed from this dialog.
            list = list.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
            this.addToEntryRow(list, 0);
        } else if ("script".equals(type)) {
            //单个脚本元素
            List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[]{id});
            // Only the first deploy file returned for the script id becomes a row; the row is
            // filled by hand at index 0 with the same four values addToEntryRow writes.
            DeployFile df = deployFileList.get(0);
            String scriptNumber = df.getFileName();
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, 1);
            this.getModel().setValue(FILE_NAME, scriptNumber, 0);
            this.getModel().setValue("status", ResManager.loadKDString("待提交", "GITCommitPlugin_0", BOS_DEVPORTAL_PLUGIN), 0);
            this.getModel().setValue(FILE_STATUS, ResManager.loadKDString("未合并", "GitCommitPlugin_10", BOS_DEVPORTAL_PLUGIN), 0);
            this.getModel().setValue(OPERATE, ResManager.loadKDString("比较", "GitCommitPlugin_7", BOS_DEVPORTAL_PLUGIN), 0);
            this.getModel().setValue(CONTENT, df.getFileContent(), 0);
        } else if (APP.equals(type)){
            //加载应用页面的时候选择应用类型的元数据文件
            fillFileEntryEntity(context);
            //视图切换
            this.switchViewVisible(false);
            // The app branch returns early, skipping compareContent, because the commit grid stays
            // empty until the user picks files and presses next.
            return;
        } else if (CLOUD.equals(type)) {
            List<DeployFile> list = MetadataDao.getCloudDeployFile(id);
            list = list.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
            this.addToEntryRow(list, 0);
        } else if ("botp_cr".equals(type) || "botp_wb".equals(type) || "botp_bur".equals(type)) {
            // BOTP types need a "ruleIds" custom parameter holding a JSON array text; its string
            // form is parsed and handed to GitOperationUtil to load the rule deploy files.
            JSONArray ruleIds = (JSONArray) JSONArray.parse(formShowParameter.getCustomParam("ruleIds").toString());
            List<DeployFile> convertRuleDeployFiles = GitOperationUtil.getBotpDeployFiles(type, ruleIds);
            convertRuleDeployFiles = convertRuleDeployFiles.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
            this.addToEntryRow(convertRuleDeployFiles, 0);
        }
        // The comparison needs the content column already filled, so it has to run after the rows
        // were added above.
        this.compareContent();
    }

    /**
     * Turns off the filter property of the checkbox column in the chooser grid and of the link
     * column in the commit grid; nextStep calls it again after rebuilding the commit rows.
     */
    private void hideSelectOrderAndFilter() {
        //隐藏选择列排序
        EntryGrid entryGrid = this.getView().getControl(FILE_ENTRY_ENTITY);
        entryGrid.setColumnProperty(SELECT, "filter", false);

        //隐藏操作列排序
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.setColumnProperty(OPERATE, "filter", false);
    }

    /**
     * The iscompare flag is set only by compareContent; putting the operate column in the no-link
     * keys makes its compare text render without a hyperlink for that row.
     */
    private void packageData(PackageDataEvent event) {
        Boolean isBase = (Boolean) event.getRowData().get("iscompare");
        if (isBase) {
            event.getNoLinkKey().add(OPERATE);
        }
    }

    /**
     * 页面面板显隐切换
     */
    private void switchViewVisible() {
        // Single-object layout: the chooser panel and wizard buttons are hidden, the commit panels
        // are shown, and the helper columns content, issave, iscompare and status are hidden.
        this.getView().setVisible(false, CHOOSE_FILE_PANEL, LAST_STEP, NEXT_STEP, UPDATE_STATUS);
        this.getView().setVisible(true, COMMIT_PANEL, COMMIT_MESSAGE_PANEL);
        this.getView().setVisible(false, CONTENT, IS_SAVE, "iscompare", "status");
    }

    /**
     * 页面面板显隐切换
     */
    private void switchViewVisible(boolean isNext) {
        // Two-step layout for app commits: true shows the commit step with back, commit and
        // commit-and-push; false shows the chooser step with next and refresh.
        if (isNext) {
            this.getView().setVisible(false, NEXT_STEP, CHOOSE_FILE_PANEL, UPDATE_STATUS);
            this.getView().setVisible(true, COMMIT_PANEL, COMMIT_MESSAGE_PANEL, COMMIT, COMMIT_PUSH, LAST_STEP);
        } else {
            this.getView().setVisible(false, LAST_STEP, COMMIT, COMMIT_PUSH, COMMIT_PANEL, COMMIT_MESSAGE_PANEL);
            this.getView().setVisible(true, CHOOSE_FILE_PANEL, NEXT_STEP, UPDATE_STATUS);
        }
    }

    /**
     * 根据选择的应用填充entryEntity
     *
     * @param context 上下文
     */
    private void fillFileEntryEntity(GitContext context) {
        // The app id is cached under "bizAppId" because fillEntryEntity, which runs on a later
        // request, needs it to load the app menu files.
        this.getPageCache().put("bizAppId", context.getBizAppId());
        // The page cache, keyed by the app id itself, holds the JSON of the already filtered
        // MetaType list, so later calls skip the export and git status scan; updateMetadataStatus
        // removes this key to force a rebuild.
        String metas = this.getPageCache().get(context.getBizAppId());
        List<MetaType> metaTypes = null;
        if (StringUtils.isBlank(metas)) {
            //首次获取应用下相关节点
            metaTypes = getNodeList(context.getBizAppId(), context);
        } else {
            //从缓存获取节点
            metaTypes = SerializationUtils.fromJsonStringToList(metas, MetaType.class);
        }
        // When nothing changed, the grid is cleared and the method returns.
        this.getModel().deleteEntryData(FILE_ENTRY_ENTITY);
        if (metaTypes.isEmpty()) {
            return;
        }
        // Rows are created in one batch and filled through the returned DynamicObjects in the same
        // order as metaTypes, then the grid is refreshed once with updateView.
        this.getModel().batchCreateNewEntryRow(FILE_ENTRY_ENTITY, metaTypes.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FILE_ENTRY_ENTITY);
        for (int i = 0; i < metaTypes.size(); i++) {
            MetaType metaType = metaTypes.get(i);
            DynamicObject row = entryEntity.get(i);
            row.set(NAME, metaType.getName());
            row.set(NUMBER, metaType.getNumber());
            row.set(TYPE, metaType.getType());
            row.set(ID, metaType.getId());
            row.set(UNIT_ID, metaType.getUnitId());
            row.set(UNIT_NAME, metaType.getUnitName());
            row.set(CHOOSE_FILE_STATUS, metaType.getStatus());
        }
        this.getView().updateView(FILE_ENTRY_ENTITY);
    }

    /**
     * 去除本地仓库中未新增或修改的记录，并标记其余记录的状态
     *
     * @param context  上下文
     * @param metaTypes 元数据类型
     */
    private void removeNoChangeFile(GitContext context, List<MetaType> metaTypes) {
        // Works out which of the given metadata entries differ from the repository and removes the
        // others from the list in place.
        String gitRootPath = context.getGitRootPath();
        String repository = context.getPersonalGitRepository();
        // The quoted separator is used as the regex, so on Windows one backslash is matched: a
        // root of "\meta\app" becomes "/meta/app" and then "meta/app", the repository-relative
        // form the git status path filter expects.
        String separator = Matcher.quoteReplacement(File.separator);
        String path = gitRootPath.replaceAll(separator, "/");
        if (path.startsWith("/") || path.startsWith("\\")) {
            path = path.substring(1);
        }
        // The repository is considered present only if its ".git" folder exists; otherwise a tip
        // is shown and the list is returned unfiltered.
        String repositoryPath = repository + File.separator + ".git";
        File file = new File(repositoryPath);
        if (!file.exists()) {
            String info = ResManager.loadKDString("本地仓库不存在，请先点击拉取将远程仓库拉取至本地。", "GitUtil_0", BOS_DEVPORTAL_PLUGIN);
            this.getView().showTipNotification(info);
            log.info(info);
            return;
        }
        try (Git git = Git.open(file)) {
            // Status is limited to the metadata root path, so changes elsewhere in the working
            // tree do not affect the result.
            Status status = git.status().addPath(path).call();
            // Untracked files are merged into the added set so a newly exported file that was
            // never staged is still shown as Added.
            Set<String> added = new HashSet<>(status.getAdded());
            Set<String> untracked = new HashSet<>(status.getUntracked());
            if (!untracked.isEmpty()) {
                added.addAll(untracked);
            }
            Set<String> modified = new HashSet<>(status.getModified());
            Set<String> afterAdd = new HashSet<>(added.size());
            Set<String> afterModified = new HashSet<>(added.size());
            // Full repository paths are reduced to bare metadata numbers before matching against
            // MetaType numbers.
            handleFileName(added, afterAdd);
            handleFileName(modified, afterModified);

            handleMetaType(metaTypes, afterAdd, afterModified);

        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 处理元数据类型实体
     *
     * @param metaTypes 元数据类型
     * @param added     新增
     * @param modified  更新
     */
    private void handleMetaType(List<MetaType> metaTypes, Set<String> added, Set<String> modified) {
        // Marks each entry by its number, with Added taking precedence over Modified, and removes
        // through the iterator any entry whose number is in neither set. For example, with
        // added={"a"} and modified={"a","b"}, "a" becomes Added, "b" becomes Modified and "c" is
        // dropped. An app, page and script with the same number would all match the same file.
        Iterator<MetaType> iterator = metaTypes.iterator();
        while (iterator.hasNext()) {
            MetaType metaType = iterator.next();
            String number = metaType.getNumber();
            if (added.contains(number)) {
                metaType.setStatus("Added");
            } else if (modified.contains(number)) {
                metaType.setStatus("Modified");
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * 处理文件名
     *
     * @param beforeSet 之前
     * @param afterSet  之后
     */
    private void handleFileName(Set<String> beforeSet, Set<String> afterSet) {
        // Only paths ending in .dym, .ks or .app are kept; localized .dymx or .appx files add
        // nothing here.
        for (String s : beforeSet) {
            String[] split = s.split("/");
            String name = split[split.length - 1];
            if (name.endsWith(".dym") || name.endsWith(".ks") || name.endsWith(".app")) {
                // The number is the text before the first dot of the last path segment:
                // "meta/app/abc_edit.dym" gives "abc_edit", while "a.b.dym" gives "a".
                String[] number = name.trim().split("\\.");
                afterSet.add(number[0]);
            }
        }
    }

    /**
     * 获取对应应用下节点列表
     *
     * @param bizAppID 业务应用id
     * @return {@link List<MetaType>}
     */
    private List<MetaType> getNodeList(String bizAppID, GitContext context) {
        // Builds a map from function packet id to its default name, used to fill the unit name of
        // pages and scripts.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppID, false);
        List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
        Map<String, String> bizUnit = new HashMap<>(functionElements.size());
        for (AppFunctionPacketElement functionElement : functionElements) {
            bizUnit.put(functionElement.getId(), functionElement.getName().getDefaultItem());
        }
        // The chooser shows the app entry first, then pages, then scripts, because that is the
        // order these lists are appended.
        List<MetaType> app = getApp(bizAppID);
        List<MetaType> pages = getPage(bizAppID, bizUnit);
        List<MetaType> ks = getKs(bizAppID, bizUnit);
        app.addAll(pages);
        app.addAll(ks);

        //把应用下的文件都导出,并移除未变动的文件
        exportAppFile(bizAppID, context);
        removeNoChangeFile(context, app);

        this.getPageCache().put(bizAppID, SerializationUtils.toJsonString(app));
        return app;
    }

    /**
     * 把应用下的文件都导出到本地git仓库
     *
     * @param bizAppId 业务应用id
     * @param context 上下文
     */
    private void exportAppFile(String bizAppId, GitContext context) {
        // Files are written under the personal repository joined with the metadata root path that
        // GitUtil derives from the context root.
        String personalGitRepository = context.getPersonalGitRepository();
        String metadataRootPath = GitUtil.getMetadataRootPath(context.getGitRootPath());
        String path = personalGitRepository + metadataRootPath;
        try {
            List<DeployFile> deployFile = MetadataDao.getAppDeployFile(bizAppId);
            deployFile = deployFile.stream().filter(file-> !GitOperationUtil.isIgnoreFile(file.getFileName())).collect(Collectors.toList());
            for (DeployFile file : deployFile) {
                saveFileToLocal(file.getFileName(), file.getFileContent(), path);
            }
        } catch (Exception e) {
            log.error(e);
        }
    }


    /**
     * 获取表单节点列表
     *
     * @param bizAppId 业务应用id
     * @param unit     单元
     * @return {@link List<MetaType>}
     */
    private List<MetaType> getPage(String bizAppId, Map<String, String> unit) {
        // Unit-to-form links for this app are inner-joined with all form metadata on form = id, so
        // only links whose form exists produce entries; all three data sets are closed by the try
        // block.
        QFilter qFilter = new QFilter("bizapp", "=", bizAppId);
        QFilter[] filters = {qFilter};
        String unitFormFields = "bizapp,bizunit,form";
        String formFields = "id,number,name,type,parentid";
        List<MetaType> metaTypes = new ArrayList<>(10);
        try (DataSet unitFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                "bos_devportal_unitrelform", unitFormFields, filters,"form asc");
             DataSet formDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", formFields, null,
                     "number asc");
             DataSet result = unitFormDataSet.join(formDataSet, JoinType.INNER).on("form", "id")
                     .select(new String[]{"bizunit", "form"},
                             new String[]{"id", "number", "name", "type", "parentid"})
                     .finish()) {
            Iterator<Row> iter = result.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                MetaType metaType = new MetaType();
                metaType.setId(row.getString("id"));
                metaType.setName(row.getString("name"));
                metaType.setNumber(row.getString("number"));
                metaType.setType(PAGE);
                String unitId = row.getString("bizunit");
                // The unit name is null when the form's bizunit is not among the app's function
                // packets.
                String unitName = unit.get(unitId);
                metaType.setUnitId(unitId);
                metaType.setUnitName(unitName);
                metaTypes.add(metaType);
            }
        }
        return metaTypes;
    }

    /**
     * 获取脚本节点列表
     *
     * @param bizAppId 业务应用id
     * @param unit     单元
     * @return {@link List<MetaType>}
     */
    private List<MetaType> getKs(String bizAppId, Map<String, String> unit) {
        // Scripts are filtered by app id and sorted by script number; their unit name comes from
        // the same packet map as pages.
        String scriptFields = "id, txt_scriptnumber, txt_scriptname, bizunitid";
        QFilter scriptFilter = new QFilter("bizappid", "=", bizAppId);
        QFilter[] scriptFilters = {scriptFilter};
        String scriptOrderBy = "txt_scriptnumber";
        List<MetaType> metaTypes = new ArrayList<>(10);
        DynamicObjectCollection scriptInfo = QueryServiceHelper.query("ide_pluginscript", scriptFields, scriptFilters,
                scriptOrderBy);
        for (DynamicObject obj : scriptInfo) {
            MetaType metaType = new MetaType();
            metaType.setId(obj.getString("id"));
            metaType.setName(obj.getString("txt_scriptname"));
            metaType.setNumber(obj.getString("txt_scriptnumber"));
            String unitId = obj.getString("bizunitid");
            String unitName = unit.get(unitId);
            metaType.setUnitId(unitId);
            metaType.setUnitName(unitName);
            metaType.setType(KS);
            metaTypes.add(metaType);
        }
        return metaTypes;
    }

    /**
     * 获取应用节点列表
     *
     * @param bizAppId 业务应用id
     * @return {@link List<MetaType>}
     */
    private List<MetaType> getApp(String bizAppId) {
        // Yields at most one MetaType of type app with empty unit fields, or an empty list when no
        // zh_CN name row exists.
        String sql = "select a.fnumber, b.fname from t_meta_bizapp a join t_meta_bizapp_l b on a.fid = b.fid and a.fid = ? " +
                "and b.flocaleid = 'zh_CN'";
        SqlParameter[] params = new SqlParameter[1];
        // The single parameter binds the "?" in the join condition.
        params[0] = new SqlParameter(":fid", java.sql.Types.VARCHAR, bizAppId);
        ResultSetHandler<List<MetaType>> action = (rs)->{
            List<MetaType> metaTypes = new ArrayList<>(1);
            // Only the first row is read, using the zh_CN name. The handler returns an empty list
            // when the app has no such row.
            if (rs.next()) {
                MetaType metaType = new MetaType();
                metaType.setId(bizAppId);
                metaType.setName(rs.getString("fname"));
                metaType.setNumber(rs.getString("fnumber"));
                metaType.setType(APP);
                metaType.setUnitId("");
                metaType.setUnitName("");
                metaTypes.add(metaType);
                return metaTypes;
            }
            return metaTypes;
        };
        return DB.query(DBRoute.meta, sql,params, action);
    }

    /**
     * 填充数据到entryEntity
     *
     */
    private void fillEntryEntity() {

        // Reads the selection that nextStep stored in the page cache: script ids, page ids and the
        // app flag.
        String bizAppId = this.getPageCache().get("bizAppId");
        String ids = this.getPageCache().get("scriptids");
        List<String> scriptIds = null;
        if (StringUtils.isNotBlank(ids)) {
            scriptIds = SerializationUtils.fromJsonString(ids, List.class);
        }
        String formIds = this.getPageCache().get(KEY_PAGEIDS);
        List pageIds = null;
        if (StringUtils.isNotBlank(formIds)) {
            pageIds = SerializationUtils.fromJsonString(formIds, List.class);
        }

        String containAppMenu = this.getPageCache().get("checkinappflag");
        // The commit grid is cleared first, so going back and pressing next rebuilds it from the
        // new selection instead of appending.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // startIndex tracks how many rows already exist so each batch is written at its own
        // offset: two script files use rows 0–1, a page with three files uses 2–4, and the app
        // files start at row 5.
        int startIndex = 0;
        if (scriptIds != null && !scriptIds.isEmpty()) {
            List<DeployFile> scriptDeployFile = MetadataDao.getScriptDeployFile(scriptIds.toArray(new String[0]));
            this.addToEntryRow(scriptDeployFile, startIndex);
            startIndex = startIndex + scriptDeployFile.size();
        }

        if (pageIds != null && !pageIds.isEmpty()) {

            for (Object pageId : pageIds) {
                List<DeployFile> formDeployFile = MetadataDao.getFormDeployFile(pageId.toString());
                formDeployFile = formDeployFile.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
                this.addToEntryRow(formDeployFile, startIndex);
                startIndex = startIndex + formDeployFile.size();
            }

        }

        // The flag is the string "true" or "false" written by nextStep; only "true" adds the app's
        // own deploy files.
        if (StringUtils.equals("true", containAppMenu)) {
            List<DeployFile> appMenus = AppMetaServiceHelper.getAppDeployFile(bizAppId);
            appMenus = appMenus.stream().filter(f->!GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
            this.addToEntryRow(appMenus, startIndex);

        }
        this.getView().updateView(ENTRY_ENTITY);

    }

    /**
     * 填充值到entry
     *
     * @param fileList   文件列表
     * @param startIndex 开始索引
     */
    private void addToEntryRow(List<DeployFile> fileList, int startIndex) {
        // Creates fileList.size() new rows and writes them at startIndex onward, so startIndex
        // must be the index of the first new row. Every row starts as pending and unmerged, with
        // the compare text in the operate column and the file content in the hidden content
        // column.
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, fileList.size());
        for (int i = 0; i < fileList.size(); i++) {
            this.getModel().setValue(FILE_NAME, fileList.get(i).getFileName(), i + startIndex);
            this.getModel().setValue("status", ResManager.loadKDString("待提交", "GITCommitPlugin_0", BOS_DEVPORTAL_PLUGIN), i + startIndex);
            this.getModel().setValue(FILE_STATUS, ResManager.loadKDString("未合并", "GitCommitPlugin_10", BOS_DEVPORTAL_PLUGIN), i + startIndex);
            this.getModel().setValue(OPERATE, ResManager.loadKDString("比较", "GitCommitPlugin_7", BOS_DEVPORTAL_PLUGIN), i + startIndex);
            this.getModel().setValue(CONTENT, fileList.get(i).getFileContent(), i + startIndex);
        }
    }

    /**
     * Sets iscompare to true on each row whose trimmed content equals the trimmed last committed
     * content, for example "x\n" against "x". Rows with blank content are never flagged, and a
     * flag already set is never cleared here.
     */
    private void compareContent() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            String currentContent = object.getString("content");
            // The last committed content is looked up per row by file name, which deserializes the
            // context again for every row.
            String lastContent = getLastCommitFileContent(i);
            if (StringUtils.isNotBlank(currentContent)) {
                lastContent = lastContent == null ? null : lastContent.trim();
                if (currentContent.trim().equals(lastContent)) {
                    this.getModel().setValue("iscompare", true, i);
                }
            }
        }
    }

    /**
     * entry行渲染
     *
     * @param e 事件对象
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Styles only the status column of the chooser grid: green for Added, orange for Modified,
        // red for Missing; any other status still gets a style entry, but without a colour.
        List<RowDataEntity> rows = e.getRows();
        List<CellStyle> cellStyles = new ArrayList<>(rows.size());
        for (RowDataEntity entity : rows) {
            DynamicObject dataEntity = entity.getDataEntity();
            String status = (String) dataEntity.get(CHOOSE_FILE_STATUS);
            CellStyle cellStyle = new CellStyle();
            // 新增的
            if (StringUtils.equals("Added", status)) {
                cellStyle.setForeColor("#40bd6e");
            } else if (StringUtils.equals("Modified", status)) {
                // 更新的
                cellStyle.setForeColor("#ff991c");
            } else if (StringUtils.equals("Missing", status)) {
                // 缺失的
                cellStyle.setForeColor("#fb2323");
            }
            cellStyle.setFieldKey(CHOOSE_FILE_STATUS);
            cellStyle.setRow(entity.getRowIndex());
            cellStyles.add(cellStyle);
        }
        EntryGrid entryGrid = this.getControl(FILE_ENTRY_ENTITY);
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * 点击事件
     *
     * @param e 事件对象
     */
    @Override
    public void click(EventObject e) {
        // Commit and commit-and-push share one path, and the key tells commit() whether to ask the
        // parent to push.
        Control control = (Control) e.getSource();
        String key = control.getKey();
        switch (key) {
            case EXPAND:
                //点击扩展
                this.expandAndCollapse();
                break;
            case COMMIT:
            case COMMIT_PUSH:
                //提交动作
                this.commit(key);
                break;
            case NEXT_STEP:
                //下一步
                this.nextStep();
                break;
            case LAST_STEP:
                //上一步
                this.lastStep();
                break;
            case UPDATE_STATUS:
                // 刷新状态
                this.updateMetadataStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the chooser list: GitSaveFileHandler runs with this form, then dropping the cached
     * list forces getNodeList to export and rescan git before the grid is refilled.
     */
    private void updateMetadataStatus() {
        this.getView().showLoading(new LocaleString(""));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String gitContext = (String) formShowParameter.getCustomParam("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
        saveFileHandler.handler(context, this);
        this.getPageCache().remove(context.getBizAppId());
        this.fillFileEntryEntity(context);
        // compareContent works on the commit grid, not the chooser grid refilled above.
        compareContent();
        this.getView().hideLoading();
    }

    /**
     * 属性改变监听
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps the header check-all box in sync with the select column: one unchecked row sends
        // false and returns early; otherwise true is sent, which also holds for an empty grid.
        String name = e.getProperty().getName();
        if (SELECT.equals(name)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FILE_ENTRY_ENTITY);
            for (DynamicObject object : entryEntity) {
                boolean select = object.getBoolean(SELECT);
                if (!select) {
                    this.setGridColAllValue(name, false);
                    return;
                }
            }
            this.setGridColAllValue(name, true);
        }
    }

    /**
     * 设置表头全选结果
     *
     * @param colKey  列key
     * @param checked 是否需要勾选
     */
    private void setGridColAllValue(String colKey, boolean checked) {
        // The header state is pushed to the client as a map with the column key under "c" and the
        // checked flag under "v".
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("c", colKey);
        ret.put("v", checked);
        clientViewProxy.invokeControlMethod(FILE_ENTRY_ENTITY, "setGridColAllValue", new Object[]{ret});
    }

    /**
     * 超链接事件监听
     *
     * @param evt 事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (OPERATE.equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            // The clicked row index is kept in the page cache because the diff and merge close
            // callbacks arrive in a later request and need to know which row to update.
            this.getPageCache().put("index", String.valueOf(rowIndex));
            String fileName = (String) this.getModel().getValue(FILE_NAME, rowIndex);

            String content = getLastCommitFileContent(rowIndex);

            String currentContent = (String) this.getModel().getValue(CONTENT, rowIndex);
            // StringUtils.equals treats two nulls as equal, so a row with no content and no
            // committed file also gets the no-difference tip.
            if (StringUtils.equals(content, currentContent)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前元数据没有差异，无需比较。", "GitCommitPlugin_5", BOS_DEVPORTAL_PLUGIN));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            //非表单或应用元数据、无最后提交内容或打印元数据时显示diff，否则显示合并界面
            if ((!(fileName.endsWith(".dym") || fileName.endsWith(".dymx") || fileName.endsWith(".app") || fileName.endsWith(".appx")))
                || !StringUtils.isNotBlank(content) || content.contains("PrintMetadata")) {

                // Plain diff covers everything except .dym, .dymx, .app and .appx files that have
                // committed content not containing "PrintMetadata"; those go to the merge form.
                showDiff(rowIndex, content, parameter);
            } else {
                // For localized files the locale is the second dot-separated part:
                // "abc_edit.zh_CN.dymx" gives localeId "zh_CN".
                if (fileName.endsWith(".dymx") || fileName.endsWith(".appx")) {
                    String[] split = fileName.trim().split("\\.");
                    parameter.setCustomParam("localeId", split[1]);
                    parameter.setCustomParam("multiLang", "true");
                }
                // The merge form is told whether the file is page metadata (.dym or .dymx) or app
                // metadata (.app or .appx).
                if (fileName.endsWith(".dym") || fileName.endsWith(".dymx")) {
                    parameter.setCustomParam("metaType", "page");
                } else {
                    parameter.setCustomParam("metaType", "app");
                }
                parameter.setCustomParam("number", fileName);
                this.showMerge(rowIndex, content, parameter);
            }
        }
    }

    /**
     * 下一步
     */
    private void nextStep() {
        // Collects the checked chooser rows: app rows only set a flag, page and script rows add
        // their ids, and rows of any other type are ignored.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(FILE_ENTRY_ENTITY);
        List<String> pages = new ArrayList<>(10);
        List<String> scripts = new ArrayList<>(10);
        String selectApp = "false";
        for (DynamicObject object : entryEntity) {
            boolean select = object.getBoolean(SELECT);
            if (select) {
                String type = object.getString(TYPE);
                String id = object.getString(ID);
                if (APP.equals(type)) {
                    selectApp = "true";
                } else if (PAGE.equals(type)) {
                    pages.add(id);
                } else if (KS.equals(type)) {
                    scripts.add(id);
                }
            }
        }
        // Nothing is stored and the view does not change unless at least one page, script or the
        // app row is checked.
        if (pages.isEmpty() && scripts.isEmpty() && StringUtils.equals("false", selectApp)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要提交的文件。", "GitChooseFilePlugin_0", BOS_DEVPORTAL_PLUGIN));
            return;
        }
        this.getPageCache().put("checkinappflag", selectApp);
        this.getPageCache().put(KEY_PAGEIDS, SerializationUtils.toJsonString(pages));
        this.getPageCache().put("scriptids", SerializationUtils.toJsonString(scripts));
        // The commit step is shown first, then rows are rebuilt from the cached selection, and
        // only then compared, since compareContent reads the content those rows just received.
        this.switchViewVisible(true);
        this.fillEntryEntity();
        this.compareContent();
        hideSelectOrderAndFilter();
    }

    /**
     * 上一步
     */
    private void lastStep() {
        // Going back only switches panels; the commit rows stay until the next press of next
        // clears and rebuilds them.
        this.switchViewVisible(false);
    }

    /**
     * 单个文件显示diff
     *
     * @param row         行索引
     * @param lastContent 最后提交内容
     */
    private void showDiff(int row, String lastContent, FormShowParameter parameter) {
        // The diff uses the repository's current commit id as the old side and the fixed label
        // "YourVersion" for the grid content, with the file name serving as both name and path.
        GitDiffContext diffContext = new GitDiffContext();
        GitContext context = getGitContext();
        diffContext.setGitRootPath(context.getGitRootPath());
        diffContext.setPersonalGitRepository(context.getPersonalGitRepository());
        String fileName = (String) this.getModel().getValue(FILE_NAME, row);
        diffContext.setFileName(fileName);
        diffContext.setFilePath(fileName);
        String personalRepository = context.getPersonalGitRepository();
        String oldCommitId = GitOperationUtils.getCommitId(personalRepository);
        String newCommitId = "YourVersion";
        String newContent = (String) this.getModel().getValue(CONTENT, row);
        diffContext.setOldCommit(oldCommitId);
        diffContext.setNewCommit(newCommitId);
        diffContext.setNewContent(newContent);
        diffContext.setOldContent(lastContent);
        // The callback id "diffCloseCallBack" is what closedCallBack checks to treat the return
        // data as a saved flag.
        parameter.setCloseCallBack(new CloseCallBack(this, "diffCloseCallBack"));
        GitUtil.showDiff(diffContext, parameter);
        this.getView().showForm(parameter);
    }

    /**
     * 单个文件显示 应用合并之后 待比较
     *
     * @param row     行索引
     * @param content 最后提交的内容
     */
    private void showMerge(int row, String content, FormShowParameter parameter) {
        // The merge form receives the committed content as lastDym and the current grid content as
        // baseDym, and returns the merged text through "gitMergeCallBack".
        parameter.setFormId("bos_devp_metamerge_new");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("lastDym", content);
        //模式对应当前最新的内容
        String currentContent = (String) this.getModel().getValue(CONTENT, row);
        parameter.setCustomParam("baseDym", currentContent);

        parameter.setCloseCallBack(new CloseCallBack(this, "gitMergeCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * 获取最后提交内容
     *
     * @param row 行索引
     * @return {@link String}
     */
    private String getLastCommitFileContent(int row) {
        // Reads the committed version of the row's file from the personal repository under the
        // normalized metadata root.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String gitContext = (String) formShowParameter.getCustomParam("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        String name = (String) this.getModel().getValue(FILE_NAME, row);
        String rootPath = context.getGitRootPath();
        String metadataRootPath = this.getMetadataRootPath(rootPath);
        String personalRepository = context.getPersonalGitRepository();
        return GitOperationUtils.getLastCommitFile(personalRepository, metadataRootPath, name);
    }

    /**
     * 关闭回调事件
     *
     * @param e 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A true result means the diff form saved the file; the row is then reloaded from the
        // repository and marked saved and merged, so commitChooseFile will not overwrite that file
        // with the older grid content.
        if (e.getReturnData() != null && "diffCloseCallBack".equals(e.getActionId())) {
            boolean isSave = Boolean.parseBoolean(e.getReturnData().toString());
            String index = this.getPageCache().get("index");
            if (isSave) {
                this.getModel().setValue(IS_SAVE, true, Integer.parseInt(index));
                String fileName = (String) this.getModel().getValue(FILE_NAME, Integer.parseInt(index));
                String localContent = this.getLocalContent(fileName);
                this.getModel().setValue(CONTENT, localContent, Integer.parseInt(index));
                this.getModel().setValue(FILE_STATUS, ResManager.loadKDString("已合并", "GitCommitPlugin_11", BOS_DEVPORTAL_PLUGIN), Integer.parseInt(index));
            }
        } else if (e.getReturnData() != null && "gitMergeCallBack".equals(e.getActionId())) {
            // The merge form returns the merged text, which is written into the repository and
            // also copied into the row, so the row is marked saved before commit.
            String content = (String) e.getReturnData();
            GitContext context = getGitContext();
            String index = this.getPageCache().get("index");
            // The row index comes from the page cache written in hyperLinkClick; parsing it
            // assumes a compare link was clicked in this session.
            String fileName = (String) this.getModel().getValue(FILE_NAME, Integer.parseInt(index));
            String personalGitRepository = context.getPersonalGitRepository();
            String gitRootPath = context.getGitRootPath();
            String metadataRootPath = this.getMetadataRootPath(gitRootPath);
            String metaDataGitRepository = personalGitRepository + metadataRootPath;
            GitOperationUtil.saveFile(fileName, content, metaDataGitRepository);
            this.getModel().setValue(CONTENT, content, Integer.parseInt(index));
            this.getModel().setValue(IS_SAVE, true, Integer.parseInt(index));
            this.getModel().setValue(FILE_STATUS, ResManager.loadKDString("已合并", "GitCommitPlugin_11", BOS_DEVPORTAL_PLUGIN), Integer.parseInt(index));
        }
    }

    /**
     * 扩大提交说明
     */
    private void expandAndCollapse() {
        // Status "0" means the image panel is visible; each click hides or shows it and stores the
        // opposite value.
        String status = this.getPageCache().get(PICTURE_STATUS);
        if (PICTURE_EXPAND.equals(status)) {
            this.getView().setVisible(false, IMAGEAP);
            this.getPageCache().put(PICTURE_STATUS, PICTURE_COLLAPSE);
        } else {
            this.getView().setVisible(true, IMAGEAP);
            this.getPageCache().put(PICTURE_STATUS, PICTURE_EXPAND);
        }
    }

    /**
     * 提交操作
     *
     * @param type 提交 | 提交并推送
     */
    private void commit(String type) {
        // A blank message only shows a tip; otherwise the commit runs, the operation is logged,
        // and the result goes back to the parent before this form closes.
        String annotation = (String) this.getModel().getValue(KEY_ANNOTATION);
        if (StringUtils.isBlank(annotation)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写提交说明。", "GitCommitPlugin_9",BOS_DEVPORTAL_PLUGIN));
        } else {
            String result = commitChooseFile(annotation);
            Map<String, String> res = new HashMap<>();
            res.put("result", result);
            res.put("type", "commit");
            // For commit-and-push the context JSON is passed back as well, so the parent has what
            // it needs for the push.
            if (COMMIT_PUSH.equals(type)){
                String gitContext = (String) this.getView().getFormShowParameter().getCustomParam("gitContext");
                res.put("gitContext", gitContext);
                res.put("type", "commitAndPush");
            }
            addOperateLog(res.get("type"));
            this.getView().returnDataToParent(res);
            this.getView().close();
        }
    }


    /**
     * 添加操作日志
     *
     * @param type 类型
     */
    private void addOperateLog(String type) {
        // Any type other than "commit" is logged as commit-and-push.
        String operate = null;
        String description = null;
        if (StringUtils.equals("commit", type)) {
            operate = ResManager.loadKDString("提交", "GitCommitPlugin_12",BOS_DEVPORTAL_PLUGIN);
            description = ResManager.loadKDString("Git提交元数据", "GitCommitPlugin_14",BOS_DEVPORTAL_PLUGIN);
        } else {
            operate = ResManager.loadKDString("提交并推送", "GitCommitPlugin_13",BOS_DEVPORTAL_PLUGIN);
            description = ResManager.loadKDString("Git提交并推送元数据", "GitCommitPlugin_15",BOS_DEVPORTAL_PLUGIN);
        }
        AppUtils.addLog("bos_devp_gitcommit_new", operate, description);
    }


    /**
     * 提交选择的文件
     *
     * @param annotation 提交说明
     * @return {@link String}
     */
    private String commitChooseFile(String annotation) {
        // Rows not marked saved are first written from their grid content into the repository's
        // metadata folder; saved rows are already on disk from a diff or merge. Every row's file
        // name goes to the commit, whether it changed or not.
        annotation = annotation.trim();
        GitContext context = getGitContext();
        String userName = context.getUserName();
        String personalGitRepository = context.getPersonalGitRepository();
        String gitRootPath = context.getGitRootPath();
        String metadataRootPath = this.getMetadataRootPath(gitRootPath);
        String metadataPath = personalGitRepository + metadataRootPath;
        List<String> fileNames = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject object : entryEntity) {
            boolean isSave = object.getBoolean(IS_SAVE);
            String fileName = object.getString(FILE_NAME);
            String content = object.getString(CONTENT);
            if (!isSave) {
                this.saveFileToLocal(fileName, content, metadataPath);
            }
            fileNames.add(fileName);
        }
        return GITCodeHostingServiceImpl.commit(personalGitRepository, annotation, fileNames, userName);
    }


    /**
     * Returns the file's text from the repository's metadata folder, or null after logging if
     * reading fails, in which case the diff callback puts null into the row's content.
     */
    private String getLocalContent(String fileName) {
        try {
            GitContext context = getGitContext();
            String personalGitRepository = context.getPersonalGitRepository();
            String gitRootPath = context.getGitRootPath();
            String metadataRootPath = this.getMetadataRootPath(gitRootPath);
            String metadataPath = personalGitRepository + metadataRootPath;
            return GITCodeHostingServiceImpl.readFromRepository(metadataPath, fileName);
        } catch (Exception e) {
            log.error("get local content error " + e);
            return null;
        }
    }

    /**
     * Saving is done only through GitOperationUtil.saveFile, which receives the file name, its
     * content and the metadata folder of the repository.
     */
    private void saveFileToLocal(String fileName, String content, String metaDataGitRepository) {
        GitOperationUtil.saveFile(fileName, content, metaDataGitRepository);
    }

    /**
     * 获取上下文
     *
     * @return {@link GitContext}
     */
    private GitContext getGitContext() {
        // Same deserialization as the inline copies in the other handlers; each call builds a
        // fresh GitContext.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String gitContext = (String) formShowParameter.getCustomParam("gitContext");
        return SerializationUtils.fromJsonString(gitContext, GitContext.class);
    }


    /**
     * 处理元数据根目录路径，统一使用文件分隔符并以文件分隔符开头
     *
     * @param gitRootpath 仓库根路径
     * @return {@link String}
     */
    private String getMetadataRootPath(String gitRootpath) {
        // Converts both slash kinds to the platform separator and ensures a leading one, returning
        // "" for a blank root. On Windows "meta/app" becomes "\meta\app", and on Unix "meta\app"
        // becomes "/meta/app", so the result can be appended straight to the repository path.
        String result = "";
        String separator = Matcher.quoteReplacement(File.separator);
        if (!StringUtils.isBlank(gitRootpath)) {
            gitRootpath = gitRootpath.replaceAll("\\\\", separator)
                    .replaceAll("/", separator);
            if (!gitRootpath.startsWith(File.separator)) {
                result = File.separator + gitRootpath;
            } else {
                result = gitRootpath;
            }
        }
        return result;
    }


    /**
     * git 选择文件列表项
     *
     */
    static class MetaType implements Serializable {

        /**
         * MetaType lists are serialized to JSON in the page cache, and instances are also
         * Java-serializable through this version id.
         */
        private static final long serialVersionUID = -4899288175276899799L;

        private String id;

        private String name;

        private String number;

        private String type;

        private String unitId;

        private String unitName;

        /**
         * Only handleMetaType sets this, to "Added" or "Modified"; entries built by getNodeList
         * keep null until git status marks them.
         */
        private String status;

        public MetaType() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUnitId() {
            return unitId;
        }

        public void setUnitId(String unitId) {
            this.unitId = unitId;
        }

        public String getUnitName() {
            return unitName;
        }

        public void setUnitName(String unitName) {
            this.unitName = unitName;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public MetaType(String id, String name, String number, String type, String unitId, String unitName) {
            this.id = id;
            this.name = name;
            this.number = number;
            this.type = type;
            this.unitId = unitId;
            this.unitName = unitName;

        }
    }

}
