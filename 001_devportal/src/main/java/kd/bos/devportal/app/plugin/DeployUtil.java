/*
 * Installs uploaded patch archives. install reads each patch zip from the temp file cache and
 * sorts every entry, including files inside nested dm zips, into per-kind maps of a call-local
 * TempRecord keyed by names such as "P1@dm-01.zip@f/x.ks". It then deploys by kind in a fixed
 * order: schema SQL, preset-data SQL, portal schemas, clouds, apps, an owning-app check, pages,
 * runtime rebuilds, scripts, workflows, conversion rules, schedules, and finally page-to-script
 * relations. Results form a DeployResultInfo tree of patch, dm zip and entry nodes. Each step
 * finds its node by splitting the key on "@" and pushes its status upward with
 * updateParentDeployResult.
 */
package kd.bos.devportal.app.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.upgrade.entity.DeployResultEnum;
import kd.bos.devportal.upgrade.entity.DeployResultInfo;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.deploy.DeployScriptBinder;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.param.ParameterReader;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.dao.ScheduleModelBinder;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * 应用包迁移部署工具类
 */

public class DeployUtil {

    private static final long LIMIT_SIZE = 20 * 1024 * 1024L;
    private static final String DATAMODEL = "datamodel";
    private static final String MAIN = "main";
    private static final String METADATA = "metadata";
    /**
     * DBSCHEMA and PREINSDATA are compared case-insensitively with the fileType given to
     * deploySqlFile, to decide whether SQL content is read from dbschemaSqlInfo or from
     * preinsdataSqlInfo.
     */
    private static final String DBSCHEMA = "dbschema";
    private static final String PREINSDATA = "preinsdata";
    /**
     * Resource group passed with every localized message key in this class, so ResManager loads
     * the texts from the same bundle.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    private static final Log logger = LogFactory.getLog(DeployUtil.class);

    /**
     * 迁移部署补丁
     *
     * @param patchUrlArr 待迁移的补丁集合(数组各元素格式：{"补丁名称":"补丁URL"})
     * @param cloudId     指定迁移云id
     * @return 迁移部署结果：{"success":"true"}，并且包含部署详情数组
     */
    @SuppressWarnings({"unchecked"})
    public static JSONObject install(JSONArray patchUrlArr, String cloudId) {

        // 组返回值
        JSONObject result = new JSONObject();
        // "success" is set once here and never changed, so the caller must read per-file outcomes
        // from the nodes serialized under "detail".
        result.put("success", "true");
        // A fresh TempRecord per call, so maps, seq and the chosen cloud never carry over from one
        // install to the next.
        TempRecord tempRecord = new TempRecord();

        // 指定了迁移云时使用指定的云
        tempRecord.defaultCldId = StringUtils.isNotEmpty(cloudId)
                ? cloudId : tempRecord.defaultCldId;

        // One root node per patch, in input order; deploy steps later attach rebuild nodes and
        // roll statuses up into these roots.
        List<DeployResultInfo> deployResultList = new ArrayList<>();

        // One global id for the whole call, passed to every page and app metadata log entry so
        // they are grouped as one import.
        long logId = DB.genGlobalLongId();

        // Patches are read one after another into the same TempRecord; keys start with the patch
        // name, so only a repeated patch name makes one patch's entries replace another's.
        for (Object obj : patchUrlArr) {
            JSONObject patchUrlObj = (JSONObject) obj;
            // Each array element is a one-key object whose key is the patch name and whose value
            // is the temp-cache URL; an element with no key makes get() throw
            // NoSuchElementException.
            String patchName = patchUrlObj.keySet().stream().findFirst().get();
            String patchUrl = patchUrlObj.getString(patchName);
            logger.info(String.format("开始读取补丁包 %s 的文件内容", patchName));
            // 获取补丁内容
            DeployResultInfo patchDeployInfo = getDeployFileContent(patchName, patchUrl, tempRecord);
            // The node is added before the failure check, so a failed patch still has a node,
            // although only it is returned below.
            deployResultList.add(patchDeployInfo);
            // A patch that cannot be read stops the whole install before anything is deployed;
            // detail then holds only that patch's node, not the nodes of patches read before it.
            if (StringUtils.equalsIgnoreCase(patchDeployInfo.getResult(), DeployResultEnum.FAIL.getCode())) {
                List<String> deployErrList = new ArrayList<>();
                deployErrList.add(SerializationUtils.toJsonString(patchDeployInfo));
                result.put("detail", deployErrList);
                return result;
            }
        }

        // 依次部署数据库脚本、首页方案、业务云和业务应用
        if (!tempRecord.dbschemaSqlInfo.isEmpty()) deploySqlFile("dbschema", deployResultList, tempRecord);
        // deploySqlFile runs once per type across all patches, so every schema script of every
        // patch runs before any preset-data script.
        if (!tempRecord.preinsdataSqlInfo.isEmpty()) deploySqlFile("preinsdata", deployResultList, tempRecord);
        // Portal schemas and clouds go before apps, and apps before the owning-app check below, so
        // an app shipped in these same patches already exists when pages, scripts and rules naming
        // it are checked.
        if (!tempRecord.portalSchemaInfo.isEmpty()) deployPortalSchema(deployResultList, tempRecord);
        if (!tempRecord.cloudInfo.isEmpty()) deployCloudMeta(deployResultList, tempRecord);
        if (!tempRecord.appInfo.isEmpty()) deployAppMeta(deployResultList, logId, tempRecord);

        List<String> notExist = new ArrayList<>();
        // sourceAppIds maps a full file name to the app ids its content names; it is filled while
        // reading .dym pages, scripts, and .cr and .wb rules.
        for (Map.Entry<String, List<String>> entry : tempRecord.sourceAppIds.entrySet()) {
            List<String> appIdList = entry.getValue();
            String fileFullName = entry.getKey();
            if (appIdList == null || appIdList.isEmpty()) continue;
            for (String bizAppId : appIdList) {
                // Each id is checked against bos_devportal_bizapp in the current environment; an
                // id repeated across files is checked and reported once per file.
                boolean bizAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", bizAppId);
                if (!bizAppExist) {
                    notExist.add(bizAppId);
                    String errMsg = String
                            .format(ResManager.loadKDString("所属应用(id:%s)在当前环境不存在，请先安装该应用。",
                                    "DeployUtil_0", BOS_DEVPORTAL_PLUGIN), bizAppId);
                    String[] fileNameArr = fileFullName.split("@");
                    int fileNameCnt = fileNameArr.length;
                    DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
                    // A missing patch node ends install at once with a result that has only the
                    // "success" key and no detail.
                    if (patchDeployInfo == null) return result;
                    List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                    // Two parts: the file's node sits directly under the patch node, so one
                    // roll-up is enough.
                    if (fileNameCnt == 2) {
                        DeployResultInfo appDeployResult = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                        if (appDeployResult == null) return result;
                        appDeployResult.addErrorMsg(errMsg);
                        updateParentDeployResult(patchDeployInfo, appDeployResult);
                    } else if (fileNameCnt == 3) {
                        // Three parts: walk patch → dm zip → entry, attach the message to the
                        // entry, then roll the status up through the dm zip node into the patch
                        // node.
                        DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                        List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                        DeployResultInfo appDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
                        if (appDeployResult != null) {
                            appDeployResult.addErrorMsg(errMsg);
                        }
                        updateParentDeployResult(dmZipDeployInfo, appDeployResult);
                        updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                    }
                }
            }
        }
        // Any missing owning app stops here. The SQL, portal, cloud and app steps above stay
        // applied, but pages, rebuilds, scripts, workflows, rules and schedules are not deployed.
        if (!notExist.isEmpty()) {
            result.put("detail", deployResultList.stream().map(SerializationUtils::toJsonString).collect(Collectors.toList()));
            return result;
        }

        // Both lists are filled by deployPageMeta. runtimeFormIdList gets each page's master id,
        // or its own id, for clearing runtime metadata. designformIdList gets each deployed page
        // id for rebuilding relations.
        List<String> runtimeFormIdList = new ArrayList<>();
        List<String> designformIdList = new ArrayList<>();
        if (!tempRecord.pageInfo.isEmpty()) {
            deployPageMeta(designformIdList, runtimeFormIdList, deployResultList, logId, tempRecord);
        }
        // Rebuild runs when .dym pages or .app apps were recorded. It has to follow deployPageMeta
        // because it uses the ids that step and deployAppMeta collected.
        if (!tempRecord.rebuildPageInfos.isEmpty() || !tempRecord.rebuildAppInfos.isEmpty()) {
            rebuildMetaData(runtimeFormIdList, deployResultList, tempRecord);
        }
        // Scripts, workflows, conversion rules and schedules follow the rebuild in this order.
        // Each step records a failed file and goes on, but it returns early when a result node
        // cannot be found.
        if (tempRecord.scriptInfo.size() > 0) deployScript(deployResultList, tempRecord);
        if (tempRecord.wfInfo.size() > 0) deployWorkflow(deployResultList, tempRecord);
        if (tempRecord.botpInfo.size() > 0) deployBotp(deployResultList, tempRecord);
        if (!tempRecord.scheduleInfo.isEmpty()) deploySchedule(deployResultList, tempRecord);

        // Relations are rebuilt last, from the pages just deployed, so the stored rows reflect the
        // plugins in the new metadata.
        if (!designformIdList.isEmpty()) {
            updateRelationOfPageAndScript(designformIdList);
        }

        // Each patch root, with its nested dm zip, entry and rebuild nodes, is serialized to one
        // JSON string in detail.
        result.put("detail", deployResultList.stream().map(SerializationUtils::toJsonString).collect(Collectors.toList()));
        return result;
    }

    /**
     * Per-call state shared by every step of install. The read phase fills the maps and the deploy
     * steps read them. seq numbers result nodes in deploy order. A failed step subtracts 10000
     * before taking its number, and the next step adds it back: e.g. seq 5 fails → the node gets
     * -9995 and seq becomes -9994; the next step restores it to 6.
     */
    private static class TempRecord {
        /**
         * 默认迁移记录的云
         */
        private String defaultCldId = null;
        /**
         * 当前迁移部署顺序
         */
        private int seq = 0;
        /**
         * Map<待迁移的文件名，源应用ID列表>：
         * 记录脚本、表单、转换规则等元数据所属的应用ID
         */
        private Map<String, List<String>> sourceAppIds = new HashMap<>();

        /**
         * Patches whose archive opened and held at least one entry; the SQL and app steps iterate
         * over this set.
         */
        private Set<String> patchNameSet = new HashSet<>();
        /**
         * Patch name → its "patch@dmzip" names. The set is stored before the second read pass and
         * filled during it, so the deploy steps see every dm zip the pass reached.
         */
        private Map<String, Set<String>> dmZipFileMap = new HashMap<>();
        /**
         * "patch@dmzip", or the patch name for top-level files, → full names of the files stored
         * under it; the SQL and app steps scan it for datamodel.xml entries.
         */
        private Map<String, Set<String>> deployFileMap = new HashMap<>();
        /**
         * datamodel.xml content by full name; each one lists the app xml files whose SQL and app
         * metadata get deployed.
         */
        private Map<String, String> dataModelXmlInfo = new HashMap<>();
        /**
         * Content of other .xml files by full name, looked up by the app xml paths a datamodel.xml
         * lists.
         */
        private Map<String, String> appXMLInfo = new HashMap<>();
        private Map<String, String> cloudInfo = new HashMap<>();
        private Map<String, String> appInfo = new HashMap<>();
        /**
         * Filled by deployAppMeta with full name → app id for each .app file, so that
         * rebuildMetaData can rebuild the runtime app metadata.
         */
        private Map<String, String> rebuildAppInfos = new HashMap<>();
        private Map<String, String> pageInfo = new HashMap<>();
        /**
         * Full name → master id of each deployed .dym page, filled by deployPageMeta for
         * rebuildMetaData.
         */
        private Map<String, String> rebuildPageInfos = new HashMap<>();
        /**
         * SQL content by full name; both SQL maps stay empty when the public parameter ignoresql
         * is true, so their deploy steps never run.
         */
        private Map<String, String> dbschemaSqlInfo = new HashMap<>();
        private Map<String, String> preinsdataSqlInfo = new HashMap<>();
        private Map<String, String> scriptInfo = new HashMap<>();
        private Map<String, String> wfInfo = new HashMap<>();
        private Map<String, String> botpInfo = new HashMap<>();
        /**
         * Content of .xml files whose name contains t_bas_cardconfig, inserted as preset data by
         * deployPortalSchema.
         */
        private Map<String, String> portalSchemaInfo = new HashMap<>();
        private Map<String, String> scheduleInfo = new HashMap<>();
        /**
         * AppSeq ids read from the appInfo.xml of any patch. When the set is not empty,
         * deployAppMeta deploys only dm zips whose names end with "<id>-dm.zip".
         */
        private Set<String> dmZipDeploySequenceSet = new HashSet<>();
    }

    /**
     * 更新表单与脚本的关联关系
     *
     * @param designformIdList 已部署的设计时表单Id列表
     */
    private static void updateRelationOfPageAndScript(List<String> designformIdList) {
        // 删除这些表单已有的脚本关联
        SqlBuilder sb = new SqlBuilder();
        // Old rows of every deployed page are deleted first, even for pages that end up with no
        // script reference, so their stale links are removed.
        sb.append("delete from t_meta_scriptrelpage where ");
        sb.appendIn("fpageid", designformIdList.toArray());
        DB.execute(DBRoute.meta, sb);

        // Page id → (script key → plugin); the inner map keeps one row per script key within a
        // page.
        Map<String, Map<String, Plugin>> datas = new HashMap<>();
        // Total number of relation rows over all pages, used to size both the id block and the row
        // array.
        int count = 0;
        for (String id : designformIdList) {
            try {
                // A form that cannot be read is skipped. Any exception for one id is only logged,
                // and the loop moves on to the next id.
                FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
                if (metadata == null) {
                    continue;
                }
                FormAp formAp = metadata.getRootAp();
                // The form whose root key is bos_devp_pagerelscript gets no relation rows.
                if ("bos_devp_pagerelscript".equals(formAp.getKey())) {
                    continue;
                }
                Map<String, Plugin> ksIds = new HashMap<>();
                // 获取表单上的脚本
                addKSRefId(ksIds, formAp.getPlugins());
                // Bill forms also carry list, mobile list and mobile form metadata, and their
                // script plugins are merged in. A later plugin with the same key replaces the
                // earlier entry, so its enable flag wins.
                if (formAp instanceof BillFormAp) {
                    BillFormAp bfAp = (BillFormAp) formAp;
                    FormMetadata meta = bfAp.getListMeta();
                    if (meta != null) {
                        addKSRefId(ksIds, meta.getRootAp().getPlugins());
                    }
                    meta = bfAp.getMobListMeta();
                    if (meta != null) {
                        addKSRefId(ksIds, meta.getRootAp().getPlugins());
                    }
                    meta = bfAp.getMobMeta();
                    if (meta != null) {
                        addKSRefId(ksIds, meta.getRootAp().getPlugins());
                    }
                }
                // Keyed by the metadata's own id, which is the value stored as pageid.
                datas.put(metadata.getId(), ksIds);
                count = count + ksIds.size();
            } catch (Exception e) {
                logger.error(String.format("构建脚本引用关系异常,formId=%s,msg=%s", id, e.getMessage(), e));
            }
        }
        // With no script references at all nothing is saved, and only the delete above takes
        // effect.
        if (count == 0) {
            return;
        }
        DynamicObject[] objs = new DynamicObject[count];
        // One global id per row, taken in one batch; pkids[i] pairs with objs[i] because both use
        // the same running index.
        long[] pkids = DB.genGlobalLongIds(count);
        // 组织数据
        if (datas.size() != 0) {
            // The row type is built from the ScriptRelPageEntity.xml resource found beside
            // DeployScriptBinder.
            MainEntityType mainEntityType = EntityMetadataCache
                    .getDataEntityType(DeployScriptBinder.class.getResource("/SystemEntity/ScriptRelPageEntity.xml"));
            int i = 0;
            for (Entry<String, Map<String, Plugin>> pageEntry : datas.entrySet()) {
                for (Entry<String, Plugin> scriptEntry : pageEntry.getValue().entrySet()) {
                    DynamicObject obj = new DynamicObject(mainEntityType);
                    obj.set("id", pkids[i]);
                    obj.set("pageid", pageEntry.getKey());
                    obj.set("scriptid", scriptEntry.getKey());
                    // enable is stored as "1" or "0", following the plugin's enabled flag.
                    obj.set("enable", scriptEntry.getValue().isEnabled() ? "1" : "0");
                    objs[i] = obj;
                    i++;
                }
            }
            // All rows of all pages are saved in one call.
            BusinessDataWriter.save(mainEntityType, objs);
        }
    }

    private static void addKSRefId(Map<String, Plugin> ksIds, List<Plugin> list) {
        for (int i = 0; i < list.size(); i++) {
            Plugin plugin = list.get(i);
            // Only plugins of type 1 are collected; the key is their getFpk value, which becomes
            // the scriptid column.
            if (1 == plugin.getType()) {
                ksIds.put(plugin.getFpk(), plugin);
            }
        }
    }

    /**
     * @param patchName  补丁名称
     * @param patchUrl   补丁在临时文件缓存中的地址
     * @param tempRecord 读取结果缓存
     * @return 补丁读取结果
     */
    private static DeployResultInfo getDeployFileContent(String patchName, String patchUrl, TempRecord tempRecord) {
        // Root node for this patch. Nodes for top-level files and dm zips hang under it, and each
        // dm zip node holds one node per inner file that is not ignored.
        DeployResultInfo patchDeployInfo = new DeployResultInfo(patchName);
        // 存储补丁包中dm目录下压缩包的全名，格式如下：
        // 补丁名称01@dm-01.zip
        // 补丁名称01@dm-02.zip
        // 补丁名称02@dm-01.zip
        // 补丁名称02@dm-02.zip
        // 补丁名称02@dm-01-00.zip
        // 补丁名称02@dm-02-00.zip
        // 补丁名称02@dm-02-01.zip
        Set<String> dmZipSet = new HashSet<>();
        // Both passes below reopen the same cached file by URL, so the cache entry must stay
        // readable for the whole read.
        final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (final InputStream inputStream = cache.getInputStream(patchUrl);
             final ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            // The first pass only checks that the archive opens and has at least one entry. The
            // stream is then closed and reopened for the real read.
            if (zipInputStream.getNextEntry() == null) {
                String errMsg = ResManager
                        .loadKDString("补丁文件有误，不包含任何可部署的文件，请检查后重新上传！", "DeployUtil_1", BOS_DEVPORTAL_PLUGIN);
                patchDeployInfo.addErrorMsg(errMsg);
                logger.error(errMsg);
                return patchDeployInfo;
            }
        } catch (Exception e) {
            // A missing cache entry or an unreadable zip puts the stack trace on the patch node
            // and returns, so the patch never enters patchNameSet.
            String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            patchDeployInfo.addErrorMsg(errMsg);
            logger.error(errMsg);
            return patchDeployInfo;
        }
        // Registered only after the first pass succeeds; dmZipSet is stored now and filled by the
        // loop below.
        tempRecord.patchNameSet.add(patchName);
        tempRecord.dmZipFileMap.put(patchName, dmZipSet);

        try (final InputStream inStream = cache.getInputStream(patchUrl);
             final ZipInputStream zipInputStream = new ZipInputStream(inStream)) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    continue;
                }
                String zipEntryFileName = zipEntry.getName();
                // Names are normalized to "/" so the keys built here match the paths the deploy
                // steps build later.
                zipEntryFileName = zipEntryFileName.replace(File.separator, "/");
                // A node is created for every file, but only the dm zip and fall-through branches
                // attach it to the patch node.
                DeployResultInfo zipEntryDeployInfo = new DeployResultInfo(zipEntryFileName);
                logger.info(String.format("开始读取补丁 %1$s 中文件 %2$s 的内容", patchName, zipEntryFileName));
                if ("kdpkgs.xml".equals(zipEntryFileName)) {
                    continue;
                } else if ("errorInfo.txt".equals(zipEntryFileName)) {
                    String content = AppPackageUtil.readFileContent(zipInputStream);
                    String errMsg = StringUtils.join(
                            new String[]{String.format(
                                    ResManager.loadKDString("安装包存在错误日志errorInfo.txt。详情如下：%s",
                                            "DeployUtil_2", BOS_DEVPORTAL_PLUGIN), content),
                                    System.lineSeparator()});
                    patchDeployInfo.addWarnMsg(errMsg);
                    logger.error(errMsg);
                } else if ("appInfo.xml".equals(zipEntryFileName)) {
                    String content = AppPackageUtil.readFileContent(zipInputStream);
                    Document document = SAXReaderUtil.parseText(content);
                    // Collects every id attribute of AppSeq under AppDataModel. The ids go into a
                    // set, so only membership is kept for deployAppMeta's filter.
                    List<Node> nodeList = document.selectNodes("/AppDataModel/AppSeq/@id");
                    for (Node node : nodeList) {
                        Attribute attr = (Attribute) node;
                        String selectAppNum = attr.getStringValue();
                        logger.info(String.format("dm目录下元数据补丁包执行顺序: 第%1$s个: %2$s", nodeList.indexOf(node), selectAppNum));
                        tempRecord.dmZipDeploySequenceSet.add(selectAppNum);
                    }
                } else if (zipEntryFileName.startsWith("jar") && zipEntryFileName.endsWith(".zip")
                        || zipEntryFileName.startsWith("res") && zipEntryFileName.endsWith(".zip")) {
                    // Archives named jar*.zip or res*.zip are passed over, with no content stored
                    // and no node.
                    continue;
                } else if (zipEntryFileName.endsWith(".zip") && zipEntryFileName.startsWith("dm")) {
                    //补丁名称:dm-01.zip --》补丁名称@dm-01.zip
                    String dmZipFileFullName = String.format("%1$s@%2$s", patchName, zipEntryFileName);
                    // Recorded before the nested read, so it stays listed even if reading the
                    // nested zip fails.
                    dmZipSet.add(dmZipFileFullName);
                    try {
                        // The nested zip is read fully into memory and walked from a byte stream,
                        // while the outer stream stays at its own entry.
                        byte[] dmZipBytes = AppPackageUtil.readFileContentToByteArr(zipInputStream);
                        ZipInputStream dmZipIn = new ZipInputStream(new ByteArrayInputStream(dmZipBytes));
                        ZipEntry dmZipEntry;
                        while ((dmZipEntry = dmZipIn.getNextEntry()) != null) {
                            if (dmZipEntry.isDirectory()) {
                                continue;
                            }
                            String dmZipEntryFileName = dmZipEntry.getName();
                            // 跳过文件清单
                            if (dmZipEntryFileName.contains("filelist.txt")) {
                                continue;
                            }
                            dmZipEntryFileName = dmZipEntryFileName.replace(File.separator, "/");
                            DeployResultInfo dmZipEntryDeployInfo = new DeployResultInfo(dmZipEntryFileName);
                            logger.info(String.format("开始读取元数据补丁(%1$s)中文件 %2$s 的内容...", zipEntryFileName, dmZipEntryFileName));

                            boolean isIgnore = false;
                            boolean isReadDmZipEntryFileSuccess;
                            Object errMsgObj;
                            try {
                                // The prefix passed is the dm zip's full name, so stored keys get
                                // three parts, e.g. "P1@dm-01.zip@f/x.dym".
                                Map<String, Object> retMap = getMetadataContent(dmZipFileFullName, dmZipEntryFileName, dmZipIn, tempRecord);
                                isReadDmZipEntryFileSuccess = Boolean.parseBoolean(retMap.get("success").toString());
                                errMsgObj = retMap.get("message");
                                // 是否为忽略的文件
                                isIgnore = Boolean.parseBoolean(retMap.get("ignore").toString());
                            } catch (Exception readError) {
                                isReadDmZipEntryFileSuccess = false;
                                errMsgObj = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s",
                                        "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(readError));
                                logger.error(errMsgObj.toString());
                            }

                            // 忽略的类型文件不加入到部署明细中
                            if (!isIgnore) {
                                // Ignored inner files, meaning plain xml and unsupported suffixes,
                                // get no node; their content may still be kept, as with
                                // datamodel.xml.
                                zipEntryDeployInfo.addSubDeployResultInfo(dmZipEntryDeployInfo);
                                updateParentDeployResult(zipEntryDeployInfo, isReadDmZipEntryFileSuccess);
                            }
                            // The first unreadable inner file ends the whole patch read. The error
                            // is put on the patch node, and the dm zip node is returned without
                            // being attached to it.
                            if (!isReadDmZipEntryFileSuccess) {
                                dmZipEntryDeployInfo.addErrorMsg(errMsgObj.toString());
                                updateParentDeployResult(zipEntryDeployInfo, isReadDmZipEntryFileSuccess);
                                patchDeployInfo.addErrorMsg(errMsgObj.toString());
                                return patchDeployInfo;
                            }
                        }
                    } catch (Exception readError) {
                        // An error outside a single inner entry marks only the dm zip node, and
                        // reading goes on with the next outer entry.
                        String errMsg = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s",
                                "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(readError));
                        logger.error(errMsg);
                        zipEntryDeployInfo.addErrorMsg(errMsg);
                    }
                    // The dm zip node joins the patch and its status, already rolled up from its
                    // inner files, passes to the patch.
                    patchDeployInfo.addSubDeployResultInfo(zipEntryDeployInfo);
                    updateParentDeployResult(patchDeployInfo, zipEntryDeployInfo);
                } else {
                    boolean isIgnore = false;
                    boolean isReadFileSuccess;
                    Object errMsgObj;
                    try {
                        Map<String, Object> retMap = getMetadataContent(patchName, zipEntryFileName, zipInputStream, tempRecord);
                        isReadFileSuccess = Boolean.parseBoolean(retMap.get("success").toString());
                        errMsgObj = retMap.get("message");
                        // 是否为忽略的文件
                        isIgnore = Boolean.parseBoolean(retMap.get("ignore").toString());
                    } catch (Exception readError) {
                        isReadFileSuccess = false;
                        errMsgObj = String.format(ResManager.loadKDString("补丁包读取失败，详情如下：%s",
                                "DeployUtil_3", BOS_DEVPORTAL_PLUGIN), ExceptionUtils.getExceptionStackTraceMessage(readError));
                        logger.error(errMsgObj.toString());
                    }
                    // 忽略的文件记录警告信息
                    if (isIgnore) {
                        // Unlike inner files, ignored top-level files still get a node, which
                        // carries the unsupported-suffix message as a warning.
                        if (errMsgObj != null) {
                            zipEntryDeployInfo.addWarnMsg(errMsgObj.toString());
                        } else {
                            logger.info(String.format("/*DeployUtil*/ deploy file:%s ,isIgnore=true,errMsg is null",
                                    zipEntryFileName));
                        }
                    }
                    patchDeployInfo.addSubDeployResultInfo(zipEntryDeployInfo);
                    updateParentDeployResult(patchDeployInfo, zipEntryDeployInfo);
                    // A failed top-level file ends the read of this patch at once, after its error
                    // is rolled up into the patch node.
                    if (!isReadFileSuccess) {
                        if (errMsgObj != null) {
                            zipEntryDeployInfo.addErrorMsg(errMsgObj.toString());
                        } else {
                            logger.info(String.format("/*DeployUtil*/ faild to read file %s,but errMsg is null",
                                    zipEntryFileName));
                        }
                        updateParentDeployResult(patchDeployInfo, zipEntryDeployInfo);

                        // 读取失败，直接返回
                        return patchDeployInfo;
                    }
                }
            }

            logger.info(String.format("共读取到补丁包%1$s中dm目录下含有%2$s个元数据补丁包",
                    patchName, dmZipSet.size()));
        } catch (Exception e) {
            // Any other read error is recorded on the patch node; entries already stored in the
            // maps stay there.
            String errMsg = String.format(
                    ResManager.loadKDString("补丁包读取失败，详情如下：%s", "DeployUtil_3", BOS_DEVPORTAL_PLUGIN),
                    ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(errMsg);
            patchDeployInfo.addErrorMsg(errMsg);
        }

        return patchDeployInfo;
    }

    private static Map<String, Object> getMetadataContent(String dmZipFileFullName,
            String fileName, ZipInputStream zipInputStream, TempRecord tempRecord) throws IOException {

        // Defaults are success true and ignore false. Only blank content, an app industry mismatch
        // and ignored files change them.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("ignore", Boolean.FALSE);
        String fileContent = AppPackageUtil.readFileContent(zipInputStream);
        // Blank content fails the read before anything is stored or registered in deployFileMap.
        if (StringUtils.isBlank(fileContent)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message",
                    String.format(ResManager.loadKDString("补丁读取失败, 文件 %s 内容为空",
                            "DeployUtil_4", BOS_DEVPORTAL_PLUGIN), fileName));
            return resultMap;
        }

        // Builds the full name and registers it under its prefix. The suffix checks below test the
        // bare fileName in order, and the first match wins, e.g. "x.appx" is taken by the app
        // branch.
        String fileFullName = updateDeployFileMap(dmZipFileFullName, fileName, tempRecord);
        // 区分元数据类型并且获取字符串
        if (fileName.endsWith("app") || fileName.endsWith("appx")) {
            // Both .app and .appx content go to appInfo; only .app is parsed to check the
            // industry.
            tempRecord.appInfo.put(fileFullName, fileContent);
            if (fileName.endsWith("app")) {
                // For .app files, success follows the industry check, and the mismatch message is
                // copied only when the check fails.
                Map<String, Object> retMap = validateAppIndustry(fileContent, tempRecord);
                resultMap.put("success", retMap.get("isequal"));
                if (!Boolean.parseBoolean(retMap.get("isequal").toString())) {
                    resultMap.put("message", retMap.get("message"));
                }
            }
        } else if (fileName.endsWith("cld") || fileName.endsWith("cldx")) {
            // Cloud files (.cld and .cldx) are stored as text; nothing is parsed at read time.
            tempRecord.cloudInfo.put(fileFullName, fileContent);
        } else if (fileName.endsWith("dym") || fileName.endsWith("dymx")) {
            tempRecord.pageInfo.put(fileFullName, fileContent);
            if (fileName.endsWith("dym")) {
                // Pages from .dym files are parsed now to record their owning app id for install's
                // existence check; .dymx pages are not parsed.
                DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(fileContent, null);
                String bizAppId = deployNew.getBizappId();
                tempRecord.sourceAppIds.put(fileFullName, Collections.singletonList(bizAppId));
            }
        } else if (fileName.endsWith("ks") || fileName.endsWith(".ts")) {
            // Names ending in ks or .ts are scripts. Every script in the file contributes its
            // bizappid, so one file can name several apps.
            tempRecord.scriptInfo.put(fileFullName, fileContent);
            DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployScript deployNew = (DeployScript) serializer.deserializeFromString(fileContent, null);
            List<DynamicObject> designDatas = deployNew.getScripts();
            List<String> appIdList = new ArrayList<>(designDatas.size());
            for (DynamicObject dyn : designDatas) {
                String bizAppId = dyn.getString("bizappid");
                appIdList.add(bizAppId);
            }
            tempRecord.sourceAppIds.put(fileFullName, appIdList);
        } else if (fileName.endsWith("process")) {
            // Workflow files are stored as text and parsed only by the workflow service at deploy
            // time.
            tempRecord.wfInfo.put(fileFullName, fileContent);
        } else if (fileName.endsWith("cr") || fileName.endsWith("crx") || fileName.endsWith("wb")
                || fileName.endsWith("wbx")) {
            // Conversion (.cr, .crx) and write-back (.wb, .wbx) rules share botpInfo; the content
            // is parsed for every suffix.
            tempRecord.botpInfo.put(fileFullName, fileContent);
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(fileContent, null);
            // Only .cr and .wb files record an owning app, taken from the first design meta; .crx
            // and .wbx record none.
            if (fileName.endsWith("cr")) {
                DesignConvertRuleMeta designConvertRuleMeta =
                        (DesignConvertRuleMeta) deployNew.getDesignMetas().get(0);
                String bizAppId = designConvertRuleMeta.getBizappId();
                tempRecord.sourceAppIds.put(fileFullName, Collections.singletonList(bizAppId));
            } else if (fileName.endsWith("wb")) {
                DesignWriteBackRuleMeta designWriteBackRuleMeta =
                        (DesignWriteBackRuleMeta) deployNew.getDesignMetas().get(0);
                String bizAppId = designWriteBackRuleMeta.getBizappId();
                tempRecord.sourceAppIds.put(fileFullName, Collections.singletonList(bizAppId));
            }
        } else if (fileName.contains("dbschema") && fileName.endsWith("sql")) {
            // With ignoresql on, SQL files are dropped but still count as read successfully.
            if (!isIgnoreSql()) {
                tempRecord.dbschemaSqlInfo.put(fileFullName, fileContent);
            }
        } else if (fileName.contains("preinsdata") && fileName.endsWith("sql")) {
            if (!isIgnoreSql()) {
                tempRecord.preinsdataSqlInfo.put(fileFullName, fileContent);
            }
        } else if (fileName.endsWith(".xml") && !fileName.contains("t_bas_cardconfig")
                && !fileName.equals("appInfo.xml")) {
            // Other xml files are kept for the SQL and app lookups but marked ignore, so inner
            // ones get no node. appInfo.xml and card config files are left to their own branches.
            if (fileName.endsWith("datamodel.xml")) {
                tempRecord.dataModelXmlInfo.put(fileFullName, fileContent);
            } else {
                tempRecord.appXMLInfo.put(fileFullName, fileContent);
            }
            resultMap.put("ignore", Boolean.TRUE);
        } else if (fileName.contains("t_bas_cardconfig") && fileName.endsWith(".xml")) {
            // Card config xml is not marked ignore, so it gets a node that deployPortalSchema
            // later updates.
            tempRecord.portalSchemaInfo.put(fileFullName, fileContent);
        } else if (fileName.endsWith("schdata")) {
            // Schedule data files are stored as text and parsed by deploySchedule with the
            // schedule binder.
            tempRecord.scheduleInfo.put(fileFullName, fileContent);
        } else {
            // An unknown suffix is ignored, with a message naming the text after the last dot,
            // e.g. "a/readme.md" → "md"; a name without a dot yields the whole name.
            resultMap.put("ignore", Boolean.TRUE);
            resultMap.put("message", String.format(
                    ResManager.loadKDString("后缀类型为 %s 的文件不支持在开发平台导入",
                            "DeployUtil_5", BOS_DEVPORTAL_PLUGIN),
                    fileName.substring(fileName.lastIndexOf(".") + 1)));
        }
        // Reached by every branch except blank content, including ignored files.
        logger.info(String.format("读取到文件%1$s的内容, 长度: %2$s", fileFullName, fileContent.length()));
        return resultMap;
    }

    /**
     * 生成部署文件全名，并记录到所属dm压缩包下
     *
     * @param dmZipFileFullName 所属压缩包全名
     * @param deployFileName    部署文件名
     * @return 部署文件全名
     */
    private static String updateDeployFileMap(String dmZipFileFullName, String deployFileName, TempRecord tempRecord) {
        String fullFileName = deployFileName;
        // With a blank prefix the bare name is returned and nothing is registered. Otherwise, e.g.
        // "P1@dm-01.zip" and "f/x.ks" give "P1@dm-01.zip@f/x.ks", which is recorded in
        // deployFileMap under "P1@dm-01.zip".
        if (StringUtils.isNotBlank(dmZipFileFullName)) {
            fullFileName = String.format("%1$s@%2$s", dmZipFileFullName, deployFileName);
            addValue(tempRecord.deployFileMap, dmZipFileFullName, fullFileName);
        }
        return fullFileName;
    }

    private static void addValue(Map<String, Set<String>> map, String key, String newVal) {
        // The set is created on first use; an existing empty set is replaced by a new one before
        // the value is added.
        Set<String> oldValSet = map.get(key);
        if (oldValSet == null || oldValSet.isEmpty()) {
            oldValSet = new HashSet<>();
        }
        oldValSet.add(newVal);
        map.put(key, oldValSet);
    }

    /**
     * 校验应用的行业与云的行业是否一致
     *
     * @param content 应用元数据内容
     * @return isequal：是否一致；不一致时message为提示信息
     */
    private static Map<String, Object> validateAppIndustry(String content, TempRecord tempRecord) {
        // Starts as equal, and only a mismatch found by the checks below turns it false.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("isequal", Boolean.TRUE);
        DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployAppMetadata deployNew = (DeployAppMetadata) serializer.deserializeFromString(content, null);
        // The app metadata is the first design meta of the deployed package.
        DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);
        // No industry on the app, or no cloud given to install (the app keeps its own cloud),
        // skips the check; 0 on either side also counts as unset.
        if (designAppMeta.getIndustryId() != null && StringUtils.isNotEmpty(tempRecord.defaultCldId)) {
            long bizAppIndustry = designAppMeta.getIndustryId();
            // Compared against the cloud given to install; the cloud switch made later in
            // deployAppMeta is not seen here.
            long cloudIndustry = BusinessDataServiceHelper.loadSingleFromCache(tempRecord.defaultCldId,
                    "bos_devportal_bizcloud", "industry").getLong("industry_id");
            if (cloudIndustry != 0L && bizAppIndustry != 0L && bizAppIndustry != cloudIndustry) {
                resultMap.put("isequal", Boolean.FALSE);
                resultMap.put("message", ResManager.loadKDString("当前应用的行业与云的行业不一致。",
                        "DeployUtil_6", BOS_DEVPORTAL_PLUGIN));
            }
        }
        return resultMap;
    }

    /**
     * 是否忽略sql语句的执行：dbschema, preinsdata目录下的文件
     */
    private static boolean isIgnoreSql() {
        // Reads the public parameter ignoresql; when it is absent the result is false, so SQL is
        // stored and run by default.
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
        return map.get("ignoresql") != null && (Boolean) map.get("ignoresql");
    }

    /**
     * 根据子级是否成功更新父级部署结果状态
     *
     * @param parentResult 父级部署结果
     * @param isSubSuccess 子级部署是否成功
     */
    private static void updateParentDeployResult(DeployResultInfo parentResult, boolean isSubSuccess) {
        // A status never improves. A SUCCESS parent takes the child's SUCCESS or FAIL, a WARN
        // parent turns FAIL only on a failed child, and any other status is left as is. E.g. WARN
        // with a successful child stays WARN; SUCCESS with a failed child becomes FAIL.
        String subResult = isSubSuccess ? DeployResultEnum.SUCCESS.getCode() : DeployResultEnum.FAIL.getCode();
        if (StringUtils.equalsIgnoreCase(parentResult.getResult(), DeployResultEnum.SUCCESS.getCode())) {
            parentResult.setResult(subResult);
        } else if (StringUtils.equalsIgnoreCase(parentResult.getResult(), DeployResultEnum.WARN.getCode()) &&
                StringUtils.equalsIgnoreCase(subResult, DeployResultEnum.FAIL.getCode())) {
            parentResult.setResult(subResult);
        }
    }

    /**
     * 更新父级部署结果状态
     *
     * @param parentResultInfo 父级部署结果
     * @param subResultInfo    子级部署返回结果
     */
    private static void updateParentDeployResult(DeployResultInfo parentResultInfo,
            DeployResultInfo subResultInfo) {
        // A null parent or child changes nothing, so callers may pass a node whose lookup returned
        // null.
        if (parentResultInfo == null || subResultInfo == null) return;

        // Same rule as the boolean overload, but using the child's own status, so a WARN child
        // also turns a SUCCESS parent into WARN.
        String subResult = subResultInfo.getResult();
        if (StringUtils.equalsIgnoreCase(parentResultInfo.getResult(), DeployResultEnum.SUCCESS.getCode())) {
            parentResultInfo.setResult(subResult);
        } else if (StringUtils.equalsIgnoreCase(parentResultInfo.getResult(), DeployResultEnum.WARN.getCode()) &&
                StringUtils.equalsIgnoreCase(subResult, DeployResultEnum.FAIL.getCode())) {
            parentResultInfo.setResult(subResult);
        }
    }

    /**
     * 处理dbschema和preinsdata目录下对应的SQL语句 -->
     * 需要遍历datamodel.xml中所有的appxml, 找到datamodel.xml文件所在目录下的sqlfilepath标签下的dbschema
     *
     * @param fileType         dbschema 或 preinsdata
     * @param deployResultList 部署结果列表
     */
    @SuppressWarnings("rawtypes")
    private static void deploySqlFile(String fileType, List<DeployResultInfo> deployResultList, TempRecord tempRecord) {

        // Walks patch → dm zip → datamodel.xml → app xml → SQL entry. Each SQL file's status is
        // rolled into its dm zip node, and each dm zip into its patch node once its files are
        // done.
        for (String patchName : tempRecord.patchNameSet) {
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, patchName);
            // A missing node ends the whole method, skipping any remaining patches for this SQL
            // type.
            if (patchDeployInfo == null) return;

            try {
                List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                Set<String> dmZipSet = tempRecord.dmZipFileMap.get(patchName);
                logger.info(String.format("补丁文件%1$s中读取到%2$s个元数据补丁包(dm目录下的压缩包)", patchName, dmZipSet.size()));
                for (String dmZipName : dmZipSet) {
                    // The dm zip node name is the part after the last "@", e.g. "P1@dm-01.zip" →
                    // "dm-01.zip".
                    DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, dmZipName.substring(dmZipName.lastIndexOf("@") + 1));
                    if (dmZipDeployInfo == null) return;
                    List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                    // 补丁名-->01@dm-01.zip
                    Set<String> deployFileSet = tempRecord.deployFileMap.get(dmZipName);
                    for (String deployFileFullName : deployFileSet) {
                        // Only datamodel.xml files drive SQL deployment; every other registered
                        // file is passed over here.
                        if (deployFileFullName.endsWith("datamodel.xml")) {
                            String datamodelXmlContent = tempRecord.dataModelXmlInfo.get(deployFileFullName);
                            logger.info(String.format("读取到文件%1$s的大小为: %2$s", deployFileFullName, datamodelXmlContent.length()));
                            // Each map gives appxmlpath, version, appname and pkname for one app
                            // xml; the last three are passed to the SQL executor.
                            List<Map<String, String>> appXmlPathList = AppPackageUtil.getAppXmlPathByDataModelXml(datamodelXmlContent);

                            for (Map<String, String> appXmlPathMap : appXmlPathList) {
                                String appXmlPath = appXmlPathMap.get("appxmlpath");
                                // Keys in appXMLInfo start with the dm zip's full name, which
                                // already begins with the patch name.
                                String appXmlFullPath = String.format("%1$s@%2$s", dmZipName, appXmlPath);
                                // dm-01.zip@common/metadata/common.xml
                                appXmlFullPath = appXmlFullPath.replace(File.separator, "/");
                                String appXmlContent = tempRecord.appXMLInfo.get(appXmlFullPath);
                                // An app xml that the datamodel lists but the zip does not hold
                                // has no content and is skipped.
                                if (StringUtils.isBlank(appXmlContent)) {
                                    continue;
                                }
                                logger.info(String.format("读取到文件%1$s的大小为: %2$s", appXmlFullPath, appXmlContent.length()));

                                String version = appXmlPathMap.get("version");
                                String appNum = appXmlPathMap.get("appname");
                                String pkname = appXmlPathMap.get("pkname");

                                // Each parsed map describes one SQL file: its relative sqlfilepath
                                // plus type, separator, dbkey, errorlevel and plugin, all handed
                                // to the executor.
                                List<Map<String, String>> sqlFileList = AppPackageUtil.parseAppXml(appXmlContent);
                                for (Map<String, String> sqlFileMap : sqlFileList) {
                                    // Restores seq after a failed step left it negative, as
                                    // described at TempRecord.
                                    tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
                                    String sqlFileRelativePath = sqlFileMap.get("sqlfilepath");
                                    String sqlFileName = null;
                                    // 仅处理当前类型(dbschema/preinsdata)的脚本
                                    if (sqlFileRelativePath.contains(fileType)) {
                                        // Strips the type folder and its slash, e.g.
                                        // "dbschema/t_a-01.sql" → "t_a-01.sql"; this needs the
                                        // relative path to start with the type name.
                                        sqlFileName = sqlFileRelativePath.substring(fileType.length() + 1);
                                        String type = sqlFileMap.get("type");
                                        String separator = sqlFileMap.get("separator");
                                        String dbKey = sqlFileMap.get("dbkey");
                                        String errorLevel = sqlFileMap.get("errorlevel");
                                        String plugin = sqlFileMap.get("plugin");

                                        // 目标： ${appxmlpath}/dbschema/tb_sy_aqa_inquiryappuser_v20-upgrade-alter-01.sql
                                        String funcAppPath = appXmlPath.substring(0, appXmlPath.lastIndexOf("/"));
                                        // The SQL file is placed relative to the app xml's folder,
                                        // e.g. "common/metadata/common.xml" and
                                        // "dbschema/t_a-01.sql" give
                                        // "common/metadata/dbschema/t_a-01.sql".
                                        String sqlFilePath = String.format("%1$s%2$s%3$s", funcAppPath, File.separator, sqlFileRelativePath);
                                        sqlFilePath = sqlFilePath.replace(File.separator, "/");
                                        // Prefixed with the dm zip full name so that it matches
                                        // the key the read phase stored.
                                        String sqlFileFullPath = String.format("%1$s@%2$s", dmZipName, sqlFilePath);
                                        sqlFileFullPath = sqlFileFullPath.replace(File.separator, "/");

                                        String sqlFileContent = "";
                                        if (StringUtils.equalsIgnoreCase(DBSCHEMA, fileType)) {
                                            sqlFileContent = tempRecord.dbschemaSqlInfo.get(sqlFileFullPath);
                                        } else if (StringUtils.equalsIgnoreCase(PREINSDATA, fileType)) {
                                            sqlFileContent = tempRecord.preinsdataSqlInfo.get(sqlFileFullPath);
                                        }
                                        logger.info(String.format("读取到文件%1$s的大小为: %2$s", sqlFileFullPath, sqlFileContent.length()));
                                        // The node is named by the path inside the zip, without
                                        // any prefix, matching the node created when the file was
                                        // read.
                                        DeployResultInfo deployResult = getDeployResultInfo(dmEntryDeployInfoList, sqlFilePath);
                                        if (deployResult == null) return;
                                        try {
                                            Map<String, Object> returnMap = AppPackageUtil.deploySqlFile(sqlFileContent, sqlFileName, type, separator,
                                                    dbKey, errorLevel, plugin, pkname, appNum, version);
                                            // success with neither errorinfo nor checkinfo sets
                                            // SUCCESS. A checkinfo containing the localized
                                            // "already executed" text becomes a warning, and any
                                            // other checkinfo becomes an info line.
                                            if (Boolean.parseBoolean(returnMap.get("success").toString())) {
                                                String errorInfo = (String) returnMap.get("errorinfo");
                                                String checkInfo = (String) returnMap.get("checkinfo");
                                                if (StringUtils.isBlank(errorInfo) && StringUtils.isBlank(checkInfo)) {
                                                    deployResult.setResult(DeployResultEnum.SUCCESS.getCode());
                                                } else if (StringUtils.isNotBlank(checkInfo)) {
                                                    String info = ResManager.loadKDString("已被执行过", "DeployUtil_7", BOS_DEVPORTAL_PLUGIN);
                                                    if (checkInfo.contains(info)) {
                                                        deployResult.addWarnMsg(returnMap.get("checkinfo").toString());
                                                    } else {
                                                        deployResult.addInfo(returnMap.get("checkinfo").toString());
                                                    }
                                                }
                                            } else {
                                                // A reported failure stores the whole returned map
                                                // as JSON in the error and shifts seq negative.
                                                tempRecord.seq = tempRecord.seq - 10000;
                                                String resString = JSON.toJSONString(returnMap);
                                                deployResult.addErrorMsg(resString);
                                            }
                                        } catch (Exception e) {
                                            String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                                            logger.error(errMsg);
                                            tempRecord.seq = tempRecord.seq - 10000;
                                            deployResult.addErrorMsg(errMsg);
                                        }
                                        // The number is taken after any shift, and seq then
                                        // advances by one for the next SQL file.
                                        deployResult.setSeq(tempRecord.seq++);
                                        updateParentDeployResult(dmZipDeployInfo, deployResult);
                                    }
                                }
                            }
                        }
                    }
                    // The dm zip's rolled-up status passes to the patch node after all its SQL
                    // files are handled.
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
            } catch (Exception e) {
                // An exception anywhere in one patch's walk is recorded on that patch node and
                // ends only that patch.
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                patchDeployInfo.addErrorMsg(errMsg);
                logger.error(errMsg);
            }
        }
    }

    /**
     * 根据文件名称获取对应的DeployResultInfo
     *
     * @param resultList 部署结果列表
     * @param fileName   文件名称
     * @return 找不到时返回null
     */
    private static DeployResultInfo getDeployResultInfo(List<DeployResultInfo> resultList, String fileName) {
        DeployResultInfo deployResultInfo = null;
        for (DeployResultInfo result : resultList) {
            // A linear, case-insensitive match on the file name; the first match wins, so two
            // names that differ only in case share one node.
            if (StringUtils.equalsIgnoreCase(result.getFileName(), fileName)) {
                deployResultInfo = result;
                break;
            }
        }
        // A miss is logged and returns null; most callers then return from their whole step.
        if (deployResultInfo == null) {
            String errMsg = String.format(ResManager.loadKDString("系统处理%s的返回结果时出现错误！", "DeployUtil_8", BOS_DEVPORTAL_PLUGIN),
                    fileName);
            logger.error(errMsg);
        }
        return deployResultInfo;
    }

    /**
     * 部署应用工作台方案、首页方案
     *
     * @param deployResultList 部署结果列表
     */
    private static void deployPortalSchema(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // One writer serves every portal schema file in this call.
        PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();

        for (Entry<String, String> entry : tempRecord.portalSchemaInfo.entrySet()) {
            // Restores seq from a previous failure before this file is numbered.
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
            String fullPortalSchemaName = entry.getKey();
            logger.info(String.format("开始部署应用工作台/首页方案 %s", fullPortalSchemaName));
            String[] fileNameArr = fullPortalSchemaName.split("@");

            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) return;

            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (dmZipDeployInfo == null) return;
            String fileName = "";
            // For two-part names, the entry name is the last path segment of the second part;
            // otherwise it is the third part.
            if (fileNameArr.length < 3) {
                fileName = fileNameArr[1].substring(fileNameArr[1].lastIndexOf("/") + 1);
            } else {
                fileName = fileNameArr[2];
            }
            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo portalSchemaDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileName);
            if (portalSchemaDeployResult == null) return;

            String portalSchemaContent = entry.getValue();
            // Content is encoded back to UTF-8 bytes because the writer takes a stream.
            InputStream portalSchemaStream = new ByteArrayInputStream(portalSchemaContent.getBytes(StandardCharsets.UTF_8));
            try {
                // Only JAXBException is recorded on the node; any other exception propagates out
                // of this method and out of install.
                preInsDataScriptWriter.insertPreInsData(portalSchemaStream);
                logger.info(String.format("应用工作台/首页方案 %s 部署成功", fullPortalSchemaName));
            } catch (JAXBException e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                portalSchemaDeployResult.addErrorMsg(errMsg);
                tempRecord.seq = tempRecord.seq - 10000;
                updateParentDeployResult(dmZipDeployInfo, portalSchemaDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                logger.error(errMsg);
            }

            // A failed file gets the negative number left by the shift above, so it sorts before
            // successful ones.
            portalSchemaDeployResult.setSeq(tempRecord.seq++);
        }
    }

    /**
     * 部署业务云
     *
     * @param deployResultList 部署结果列表
     */
    private static void deployCloudMeta(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {

        // Clouds are deployed before apps, so apps placed on a cloud shipped in these patches find
        // it.
        for (Entry<String, String> entry : tempRecord.cloudInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
            String fullCloudName = entry.getKey();
            logger.info(String.format("开始部署业务云 %s", fullCloudName));
            String[] fileNameArr = fullCloudName.split("@");

            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) return;

            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (dmZipDeployInfo == null) return;

            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
            // A dm zip node without children ends the step, because the cloud node cannot exist.
            if (dmEntryDeployInfoList == null) return;

            DeployResultInfo cldDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            if (cldDeployResult == null) return;

            String cloudContent = entry.getValue();
            try {
                // The cloud file content is passed as is to MetadataDao.deployCloud; a failure is
                // recorded and the loop continues with the next cloud.
                MetadataDao.deployCloud(cloudContent);
                logger.info(String.format("业务云 %s 部署成功", fullCloudName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                cldDeployResult.addErrorMsg(errMsg);
                tempRecord.seq = tempRecord.seq - 10000;
                updateParentDeployResult(dmZipDeployInfo, cldDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);

                logger.error(errMsg);
            }

            // Each cloud node is numbered whether or not it failed.
            cldDeployResult.setSeq(tempRecord.seq++);
        }
    }


    /**
     * 部署业务应用
     *
     * @param deployResultList 部署结果列表
     */
    @SuppressWarnings("unchecked")
    private static void deployAppMeta(List<DeployResultInfo> deployResultList, long logId, TempRecord tempRecord) {

        // App full name → related app id, checked once all apps of all patches are deployed.
        Map<String, String> refAppIdMap = new HashMap<>();
        for (String patchName : tempRecord.patchNameSet) {
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, patchName);
            if (patchDeployInfo == null) return;

            try {
                List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                Set<String> dmZipSet = tempRecord.dmZipFileMap.get(patchName);
                Set<String> dmZipDeploySet = new HashSet<>();
                // Without AppSeq ids every dm zip of the patch is deployed; with them, only the
                // matching ones are.
                if (tempRecord.dmZipDeploySequenceSet.isEmpty()) {
                    dmZipDeploySet.addAll(dmZipSet);
                } else {
                    // 只部署appInfo.xml中列出的dm压缩包
                    for (String dmZipSeq : tempRecord.dmZipDeploySequenceSet) {
                        for (String dmZipName : dmZipSet) {
                            // E.g. id "om" keeps a name ending in "om-dm.zip". The inner break
                            // keeps at most one zip of this patch per id.
                            if (dmZipName.endsWith(String.format("%s-dm.zip", dmZipSeq))) {
                                dmZipDeploySet.add(dmZipName);
                                break;
                            }
                        }
                    }
                }
                for (String dmZipName : dmZipDeploySet) {
                    DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, dmZipName.substring(dmZipName.lastIndexOf("@") + 1));
                    if (dmZipDeployInfo == null) return;

                    List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                    Set<String> deployFileSet = tempRecord.deployFileMap.get(dmZipName);
                    // The app deploy order follows the datamodel.xml files of each chosen dm zip,
                    // and then the app xml paths each one lists.
                    for (String deployFileFullName : deployFileSet) {
                        if (deployFileFullName.endsWith("datamodel.xml")) {
                            String datamodelXmlContent = tempRecord.dataModelXmlInfo.get(deployFileFullName);
                            logger.info(String.format("读取到datamodel.xml文件: %1$s, 大小为: %2$s", deployFileFullName, datamodelXmlContent.length()));
                            List<Map<String, String>> appXmlPathList = AppPackageUtil.getAppXmlPathByDataModelXml(datamodelXmlContent);
                            for (Map<String, String> appXmlPathMap : appXmlPathList) {
                                String appXmlFilePath = appXmlPathMap.get("appxmlpath");

                                // Folder of the app xml, e.g. "om/om.xml" → "om".
                                String funcAppPath = appXmlFilePath.substring(0, appXmlFilePath.lastIndexOf("/"));
                                // File name without ".xml", e.g. "om/om.xml" → "om".
                                String appFileName = appXmlFilePath.substring(appXmlFilePath.lastIndexOf("/") + 1).replace(".xml", "");

                                // 目标： om/metadata/om.app
                                String appFilePath = String.format("%1$s%2$s%3$s%4$s%5$s", funcAppPath, File.separatorChar, METADATA, File.separatorChar, appFileName);
                                // A prefix such as "P1@dm-01.zip@om/metadata/om"; the contains
                                // test below then matches both "om.app" and "om.appx".
                                String appFileFullPath = String.format("%1$s@%2$s", dmZipName, appFilePath);
                                appFileFullPath = appFileFullPath.replace(File.separator, "/");

                                // All app files of every patch are scanned for each listed app
                                // xml, and only those containing the prefix are deployed.
                                for (Entry<String, String> entry : tempRecord.appInfo.entrySet()) {
                                    tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
                                    String appFullName = entry.getKey();
                                    if (!appFullName.contains(appFileFullPath)) continue;

                                    logger.info(String.format("开始部署业务应用 %s", appFullName));
                                    boolean appMetaError = false;

                                    // The node is looked up by the third part of the full name.
                                    DeployResultInfo appDeployResult = getDeployResultInfo(dmEntryDeployInfoList, appFullName.split("@")[2]);
                                    if (appDeployResult == null) return;
                                    try {
                                        String appContent = entry.getValue();
                                        logger.info(String.format("读取到文件%1$s的大小为: %2$s", appFileFullPath, appContent.length()));
                                        String logAppId = "";
                                        // Only .app files are parsed. .appx content is deployed as
                                        // is and writes no app log.
                                        if (appFullName.endsWith(".app")) {
                                            DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
                                            serializer.setColloctionIgnorePKValue(true);
                                            DeployAppMetadata deployNew = (DeployAppMetadata) serializer.deserializeFromString(appContent, null);
                                            DesignAppMeta designAppMeta = (DesignAppMeta) deployNew.getDesignMetas().get(0);
                                            String bizAppId = deployNew.getId();
                                            logAppId = deployNew.getId();
                                            String designCloudId = designAppMeta.getBizCloudID();
                                            // A related app id is remembered here and checked only
                                            // after every app is deployed.
                                            String refAppId = designAppMeta.getRefAppId();
                                            if (StringUtils.isNotBlank(refAppId)) {
                                                refAppIdMap.put(appFullName, refAppId);
                                            }
                                            // Recorded before the deploy call below;
                                            // rebuildMetaData later rebuilds every id recorded
                                            // here.
                                            tempRecord.rebuildAppInfos.put(appFullName, bizAppId);
                                            // Only apps that carry an ISV take part in the cloud
                                            // switch below.
                                            if (designAppMeta.getIsv() != null) {
                                                String exportAppIsv = designAppMeta.getIsv();
                                                String currentIsv = ISVService.getISVInfo().getId();
                                                boolean cloudExist = QueryServiceHelper.exists("bos_devportal_bizcloud", designCloudId);
                                                // 导出应用的isv与当前isv不一致且应用所属的云在当前环境存在时，部署到该云
                                                if (cloudExist && !exportAppIsv.equals(currentIsv)) {
                                                    // The switch lasts for the rest of this call, so
                                                    // this app and every later app are deployed to this
                                                    // cloud.
                                                    tempRecord.defaultCldId = designCloudId;
                                                }
                                            }
                                        }
                                        // The app is deployed to the cloud currently held in
                                        // defaultCldId, which may be null when no cloud was given
                                        // and no switch happened.
                                        AppMetaServiceHelper.deployAppMetadata(appContent, tempRecord.defaultCldId);
                                        // Only .app files set logAppId, so the app log is written
                                        // just for them and only after a successful deploy.
                                        if (StringUtils.isNotBlank(logAppId)) {
                                            writeAppLog(logAppId, logId);
                                        }
                                        logger.info(String.format("业务云 %s 部署成功", appFullName));
                                    } catch (Exception e) {
                                        String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                                        appDeployResult.addErrorMsg(errMsg);
                                        appMetaError = true;
                                        // Shifts seq negative so that the failed app's node is
                                        // numbered below the successful ones.
                                        tempRecord.seq = tempRecord.seq - 10000;
                                        updateParentDeployResult(dmZipDeployInfo, appDeployResult);
                                        logger.error(errMsg);
                                    }
                                    appDeployResult.setSeq(tempRecord.seq++);

                                    // After a failed app the method returns at once. The remaining
                                    // apps, this dm zip's roll-up into the patch node and the
                                    // related-app warnings are all skipped.
                                    if (appMetaError) {
                                        return;
                                    }
                                }
                            }

                        }
                    }
                    // The dm zip's status passes to the patch node once all of its apps are
                    // deployed.
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
            } catch (Exception e) {
                // An exception outside a single app's deploy is recorded on the patch node and
                // ends only that patch.
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                patchDeployInfo.addErrorMsg(errMsg);
                logger.error(errMsg);
            }
        }
        // 关联应用在当前环境不存在时给出警告
        for (Entry<String, String> entry : refAppIdMap.entrySet()) {
            String appFullName = entry.getKey();
            String refAppId = entry.getValue();
            if (StringUtils.isNotBlank(refAppId)) {
                // A related app missing from bos_devportal_bizapp only adds a warning to the app's
                // node; the deployment is kept.
                boolean isRefAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", refAppId);
                if (!isRefAppExist) {
                    String warnMsg = String.format(
                            ResManager.loadKDString("关联应用(%1$s)不存在", "DeployUtil_9", BOS_DEVPORTAL_PLUGIN),
                            refAppId);
                    logger.warn(warnMsg);
                    String[] fileNameArr = appFullName.split("@");
                    DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
                    if (patchDeployInfo == null) return;
                    List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                    DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                    if (dmZipDeployInfo == null) return;
                    List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                    DeployResultInfo appDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
                    if (appDeployResult == null) return;
                    appDeployResult.addWarnMsg(warnMsg);
                }
            }
        }
    }

    /**
     * 部署页面信息
     *
     * @param deployResultList 部署结果列表
     */
    @SuppressWarnings("unchecked")
    private static void deployPageMeta(List<String> designFormIds, List<String> rebuildformIdList,
            List<DeployResultInfo> deployResultList, long logId, TempRecord tempRecord) {

        // Pages of all patches are deployed in the map's iteration order, with no ordering between
        // patches.
        for (Entry<String, String> entry : tempRecord.pageInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
            String pageFullName = entry.getKey();
            logger.info(String.format("开始部署页面元数据 %s", pageFullName));

            String[] fileNameArr = pageFullName.split("@");
            int fileNameCnt = fileNameArr.length;
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) return;
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = null;
            DeployResultInfo pageDeployResult = null;
            // Two parts: the page node hangs directly under the patch. Three parts: it hangs under
            // the dm zip, whose entry list must not be empty.
            if (fileNameCnt == 2) {
                pageDeployResult = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            } else if (fileNameCnt == 3) {
                dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                if (dmZipDeployInfo == null) return;
                List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                if (CollectionUtils.isEmpty(dmEntryDeployInfoList)) return;
                pageDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            }

            String pageContent = entry.getValue();
            try {
                // The page is deployed before it is parsed, so the id bookkeeping below runs only
                // when the deploy call returns normally.
                MetadataDao.deployMetadata(pageContent, null, null);
                // Only .dym pages feed relation rebuilding, runtime rebuilding and the metadata
                // log.
                if (pageFullName.endsWith(".dym")) {
                    DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                    serializer.setColloctionIgnorePKValue(true);
                    DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(pageContent, null);
                    String masterId = deployNew.getMasterId();
                    String formId = deployNew.getId();
                    designFormIds.add(formId);
                    // A page with a master id is rebuilt through that master; otherwise through
                    // its own id, e.g. a blank master id and id "A" give "A".
                    if (StringUtils.isNotBlank(masterId)) {
                        rebuildformIdList.add(masterId);
                    } else {
                        rebuildformIdList.add(formId);
                    }
                    // The master id is stored as it is for rebuildMetaData.
                    tempRecord.rebuildPageInfos.put(pageFullName, masterId);
                    // The log entry uses the logId shared by this install.
                    writeLog(formId, null, pageContent, logId);
                }
                logger.info(String.format("页面 %s 部署成功", pageFullName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                if (null != pageDeployResult) {
                    pageDeployResult.addErrorMsg(errMsg);
                }
                // Shifts seq; the roll-up below follows the same two-part or three-part shape as
                // the lookup.
                tempRecord.seq = tempRecord.seq - 10000;
                if (fileNameCnt == 2) {
                    updateParentDeployResult(patchDeployInfo, pageDeployResult);
                } else if (fileNameCnt == 3) {
                    updateParentDeployResult(dmZipDeployInfo, pageDeployResult);
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
                logger.error(errMsg);
            }

            // A page whose node was not found is still deployed, but it gets no number.
            if (null != pageDeployResult) {
                pageDeployResult.setSeq(tempRecord.seq++);
            }
        }
    }

    /**
     * 写入日志
     *
     * @param formId     表单Id
     * @param formNumber 表单编码
     * @param content    元数据内容
     */
    private static void writeLog(String formId, String formNumber, String content, long logId) {
        try {
            // A blank form id writes no log entry.
            if (StringUtils.isBlank(formId)) {
                logger.info("从应用导入元数据ID为空，退出.");
                return;
            }

            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            // The entry is typed as an app import of form metadata and carries the full page
            // content.
            logService.addMetaLog(formId, formNumber, content, MetaLogType.AppImport.getValue(), logId,
                    MetaType.Form.getValue());
        } catch (Exception e) {
            // Logging errors are caught and only logged, so they never fail the page deployment.
            logger.error(
                    String.format("保存元数据日志失败，err：%s", ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * 写入应用元数据日志
     *
     * @param appId 应用Id
     * @param logId 日志Id
     */
    private static void writeAppLog(String appId, long logId) {
        try {
            MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
            // The entry is typed as an app import of app metadata; any error is only logged.
            logService.addAppMetaLog(appId, MetaLogType.AppImport.getValue(), logId, MetaType.App.getValue());
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

    /**
     * 重建运行时表单元数据
     *
     * @param formIdList 需要重建的表单Id列表
     */
    private static void rebuildMetaData(List<String> formIdList, List<DeployResultInfo> deployResultList,
            TempRecord tempRecord) {

        // Sub runtime metadata of all deployed pages is cleared once, before any page is rebuilt.
        MetadataDao.clearSubRuntimeMeta(formIdList);
        for (Entry<String, String> entry : tempRecord.rebuildPageInfos.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
            String rebuildPageFullName = entry.getKey();
            logger.info(String.format("开始重建页面元数据: %s", rebuildPageFullName));

            String[] fileNameArr = rebuildPageFullName.split("@");
            int fileNameCnt = fileNameArr.length;
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) return;
            DeployResultInfo dmZipDeployInfo = null;
            DeployResultInfo pageRebuildResult = null;
            if (fileNameCnt == 2) {
                pageRebuildResult = new DeployResultInfo(String.format("%s@rebuild", fileNameArr[1]));
                patchDeployInfo.addSubDeployResultInfo(pageRebuildResult);
            } else if (fileNameCnt == 3) {
                pageRebuildResult = new DeployResultInfo(String.format("%s@rebuild", fileNameArr[2]));
                List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
                dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                dmZipDeployInfo.addSubDeployResultInfo(pageRebuildResult);
            } else {
                // Names of any other shape get detached nodes that do not appear in detail.
                pageRebuildResult = new DeployResultInfo();
                dmZipDeployInfo = new DeployResultInfo();
            }

            String masterId = entry.getValue();
            try {
                // Each page is rebuilt by the master id stored when it was deployed.
                MetadataDao.rebuildRuntimeMetaById(masterId);
                logger.info(String.format("页面 %s 重建元数据成功", rebuildPageFullName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                pageRebuildResult.addErrorMsg(errMsg);
                tempRecord.seq = tempRecord.seq - 10000;
                if (fileNameCnt == 2) {
                    updateParentDeployResult(patchDeployInfo, pageRebuildResult);
                } else if (fileNameCnt == 3) {
                    updateParentDeployResult(dmZipDeployInfo, pageRebuildResult);
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
                logger.error(errMsg);
            }

            pageRebuildResult.setSeq(tempRecord.seq++);
        }
        // Apps are rebuilt after all pages, each by the id read from its .app file.
        for (Entry<String, String> entry : tempRecord.rebuildAppInfos.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
            String rebuildAppFullName = entry.getKey();
            String rebuildAppId = entry.getValue();
            logger.info(String.format("开始重建应用元数据: %s", rebuildAppFullName));

            String[] fileNameArr = rebuildAppFullName.split("@");
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) return;
            // App names are read as three parts, and the rebuild node is placed under the dm zip
            // node.
            DeployResultInfo appRebuildResult = new DeployResultInfo(String.format("%s@rebuild", fileNameArr[2]));
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (dmZipDeployInfo == null) return;
            dmZipDeployInfo.addSubDeployResultInfo(appRebuildResult);

            try {
                // A rebuild error is recorded on the rebuild node and rolled up; the loop
                // continues with the next app.
                MetadataDao.rebuildRuntimeAppMetaById(rebuildAppId);
                logger.info(String.format("应用 %s 部署成功", rebuildAppFullName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                appRebuildResult.addErrorMsg(errMsg);
                tempRecord.seq = tempRecord.seq - 10000;
                updateParentDeployResult(dmZipDeployInfo, appRebuildResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                logger.error(errMsg);
            }

            appRebuildResult.setSeq(tempRecord.seq++);
        }
    }

    /**
     * 部署脚本元数据
     *
     * @param deployResultList 部署结果列表
     */
    @SuppressWarnings("unchecked")
    private static void deployScript(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {

        // Scripts are deployed after the runtime rebuild; names are read as three parts.
        for (Entry<String, String> entry : tempRecord.scriptInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
            String scriptName = entry.getKey();
            logger.info(String.format("开始部署脚本插件 %s", scriptName));
            String[] fileNameArr = scriptName.split("@");

            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (patchDeployInfo == null) return;
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (dmZipDeployInfo == null) return;
            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo scriptDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            if (null == scriptDeployResult) return;

            String scriptContent = entry.getValue();
            try {
                // Script content is passed as is to MetadataDao.deployScript; a failure is
                // recorded, and the loop continues.
                MetadataDao.deployScript(scriptContent, null, null);
                logger.info(String.format("脚本插件 %s 部署成功", scriptName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                scriptDeployResult.addErrorMsg(errMsg);
                tempRecord.seq = tempRecord.seq - 10000;
                updateParentDeployResult(dmZipDeployInfo, scriptDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                logger.error(errMsg);
            }

            scriptDeployResult.setSeq(tempRecord.seq++);
        }

    }

    /**
     * 发布工作流
     *
     * @param deployResultList 部署结果列表
     */
    @SuppressWarnings("unchecked")
    private static void deployWorkflow(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // Workflows are deployed after scripts; names are read as three parts.
        for (Entry<String, String> entry : tempRecord.wfInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
            String wfName = entry.getKey();
            logger.info(String.format("开始部署工作流 %s", wfName));
            String[] fileNameArr = wfName.split("@");

            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (null == patchDeployInfo) return;
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (null == dmZipDeployInfo) return;
            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
            // An empty entry list under the dm zip ends the step, because no workflow node can be
            // found.
            if (CollectionUtils.isEmpty(dmEntryDeployInfoList)) return;
            DeployResultInfo wfDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            if (null == wfDeployResult) return;

            String wfContent = entry.getValue();
            try {
                // Workflow content is passed as is to the workflow service; a failure is recorded,
                // and the loop continues.
                WorkflowServiceHelper.deployModel(wfContent);
                logger.info(String.format("工作流 %s 部署成功", wfName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                wfDeployResult.addErrorMsg(errMsg);
                tempRecord.seq = tempRecord.seq - 10000;
                updateParentDeployResult(dmZipDeployInfo, wfDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                logger.error(errMsg);
            }

            wfDeployResult.setSeq(tempRecord.seq++);
        }
    }

    /**
     * 单据转换
     *
     * @param deployResultList 部署结果列表
     */
    @SuppressWarnings("unchecked")
    private static void deployBotp(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {

        // Conversion and write-back rules go through the same generic metadata deploy as pages,
        // after workflows.
        for (Entry<String, String> entry : tempRecord.botpInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
            String botpName = entry.getKey();
            logger.info(String.format("开始部署单据转换 %s", botpName));
            String[] fileNameArr = botpName.split("@");

            int fileNameCnt = fileNameArr.length;
            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (null == patchDeployInfo) return;
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = null;
            DeployResultInfo botpDeployResult = null;
            // Two-part names find the node directly under the patch, and three-part names find it
            // under the dm zip, as for pages.
            if (fileNameCnt == 2) {
                botpDeployResult = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            } else if (fileNameCnt == 3) {
                dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
                if (null == dmZipDeployInfo) return;
                List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
                botpDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            }

            String botpContent = entry.getValue();
            try {
                // The rule content is deployed as is; failures are recorded on the node when it
                // exists.
                MetadataDao.deployMetadata(botpContent, null, null);
                logger.info(String.format("单据转换 %s 部署成功", botpName));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                if (null != botpDeployResult) {
                    botpDeployResult.addErrorMsg(errMsg);
                }
                tempRecord.seq = tempRecord.seq - 10000;
                if (fileNameCnt == 2) {
                    updateParentDeployResult(patchDeployInfo, botpDeployResult);
                } else if (fileNameCnt == 3) {
                    updateParentDeployResult(dmZipDeployInfo, botpDeployResult);
                    updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                }
                logger.error(errMsg);
            }

            // A rule whose node was not found is still deployed, but it gets no number.
            if (null != botpDeployResult) {
                botpDeployResult.setSeq(tempRecord.seq++);
            }
        }
    }

    /**
     * 部署调度任务
     *
     * @param deployResultList 部署结果列表
     */
    @SuppressWarnings("unchecked")
    private static void deploySchedule(List<DeployResultInfo> deployResultList, TempRecord tempRecord) {
        // One serializer with the schedule binder is built once and reused for every schedule
        // file.
        DcBinder binder = new ScheduleModelBinder();
        DcxmlSerializer dcxmlSerializer = new DcxmlSerializer(binder);
        dcxmlSerializer.setNeedDBIgnore(true);
        // The schedule service is looked up by name once and reused for every file.
        IScheduleDeployService service = (IScheduleDeployService) ServiceFactory
                .getService("IScheduleDeployService");
        for (Entry<String, String> entry : tempRecord.scheduleInfo.entrySet()) {
            tempRecord.seq = tempRecord.seq < 0 ? tempRecord.seq + 10000 : tempRecord.seq;
            String scheduleFileName = entry.getKey();
            logger.info(String.format("开始部署后台调度任务 %s", scheduleFileName));
            String[] fileNameArr = scheduleFileName.split("@");

            DeployResultInfo patchDeployInfo = getDeployResultInfo(deployResultList, fileNameArr[0]);
            if (null == patchDeployInfo) return;
            List<DeployResultInfo> dmZipDeployInfoList = patchDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo dmZipDeployInfo = getDeployResultInfo(dmZipDeployInfoList, fileNameArr[1]);
            if (null == dmZipDeployInfo) return;
            List<DeployResultInfo> dmEntryDeployInfoList = dmZipDeployInfo.getSubDeployResultInfoList();
            DeployResultInfo scheduleDeployResult = getDeployResultInfo(dmEntryDeployInfoList, fileNameArr[2]);
            if (null == scheduleDeployResult) return;

            String scheduleContent = entry.getValue();
            try {
                // Each file is deserialized into one entity and deployed on its own, as a
                // one-element list.
                List<AbstractDeployEntity> scheduleList = new ArrayList<>(1);
                DeployScheduleEntity entity = (DeployScheduleEntity) dcxmlSerializer
                        .deserializeFromString(scheduleContent, null);
                scheduleList.add(entity);
                Map<String, Object> result = service.deploy(scheduleList);
                String resultStr = ResManager.loadKDString("成功", "DeployUtil_10", BOS_DEVPORTAL_PLUGIN);
                // A result whose success is not true marks the node FAIL and adds the returned
                // msg; the log line then says failure.
                if (!Boolean.parseBoolean(String.valueOf(result.get("success")))) {
                    scheduleDeployResult.setResult(DeployResultEnum.FAIL.getCode());
                    scheduleDeployResult.addErrorMsg(result.get("msg").toString());
                    resultStr = ResManager.loadKDString("失败", "DeployUtil_11", BOS_DEVPORTAL_PLUGIN);
                }
                logger.info(String.format("后台调度任务 %1$s 部署%2$s", scheduleFileName, resultStr));
            } catch (Exception e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                scheduleDeployResult.addErrorMsg(errMsg);
                // On an exception, seq is shifted and the error is rolled up through the dm zip
                // node into the patch node.
                tempRecord.seq = tempRecord.seq - 10000;
                updateParentDeployResult(dmZipDeployInfo, scheduleDeployResult);
                updateParentDeployResult(patchDeployInfo, dmZipDeployInfo);
                logger.error(String.format("文件 %1$s 部署失败： %2$s", scheduleFileName, errMsg));
            }

            scheduleDeployResult.setSeq(tempRecord.seq++);
        }
    }
}
