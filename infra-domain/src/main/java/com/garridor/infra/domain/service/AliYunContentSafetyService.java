/*
 * Sends images to the cloud content-safety API and reduces its answer to one pass or no-pass
 * verdict per image. syncImageCheck builds a JSON body from the request, calls the synchronous
 * image scan through the ACS client, and walks the per-task and per-scene results. A scene that
 * does not pass gives a no-pass verdict only if labelMapping maps its label to one of the four
 * blocking categories. Any answer that is not successful, at the HTTP level, at the top level or
 * for a single task, fails the whole call with an exception.
 */
package com.garridor.infra.domain.service;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.green20220302.Client;
import com.aliyun.teaopenapi.models.Config;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.green.model.v20180509.ImageSyncScanRequest;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.HttpResponse;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.google.common.collect.Lists;
import com.garridor.common.util.exception.BizException;
import com.garridor.infra.domain.entity.ISceneLabelEnum;
import com.garridor.infra.domain.entity.POHLabelEnum;
import com.garridor.infra.domain.entity.aliyun.ImageCheckResponseUnit;
import com.garridor.infra.domain.entity.aliyun.ImageContentCheckRequest;
import com.garridor.infra.domain.entity.aliyun.ImageContentCheckResponse;

import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @Description 阿里云内容安全服务
 */
@Slf4j
@Service
public class AliYunContentSafetyService {

    /**
     * Both client builders use this key pair, so a change here changes the credentials for every
     * client.
     */
    private static final String accessKeyId = "YOUR_ACCESS_KEY_ID";

    private static final String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";

    /**
     * The same region is used to register the endpoint, to build the profile and to tag each scan
     * request, so these three stay in step.
     */
    private static final String regionId = "cn-shanghai";

    private final IAcsClient acsClient;

    /**
     * Field initializers run as part of construction, so a failure here stops the bean from being
     * created, with the RuntimeException from initAdvClient.
     */
    private final Client advClient = initAdvClient("cn-shanghai", "green-cip.cn-shanghai.aliyuncs.com");

    private final Client backAdvClient = initAdvClient("cn-beijing", "green-cip.cn-beijing.aliyuncs.com");

    /**
     * The Green endpoint is a setting, with the Shanghai host as its default.
     */
    public AliYunContentSafetyService(@Value("${aliyun.green.endpoint:green.cn-shanghai.aliyuncs.com}") String greenEndpoint) {
        // A blank or wrong endpoint setting does not fail here; the problem only shows when
        // doAction is first called.
        this.acsClient = initAcsClient(greenEndpoint);
    }

    /**
     * Timeouts are in milliseconds: 3 s to connect and 6 s to read. Any Throwable from the
     * constructor is wrapped in an unchecked exception.
     */
    private Client initAdvClient(String regionId, String endpoint) {
        // 构造client
        Config config = new Config();
        config.setAccessKeyId(accessKeyId);
        config.setAccessKeySecret(accessKeySecret);

        config.setRegionId(regionId);
        config.setEndpoint(endpoint);
        config.setReadTimeout(6000);
        config.setConnectTimeout(3000);
        try {
            return new Client(config);
        } catch (Throwable e1) {
            throw new RuntimeException("初始化内容安全增强版Client失败", e1);
        }
    }

    private IAcsClient initAcsClient(String greenEndpoint) {
        // Registers the Green endpoint for the region before the profile is built, so requests
        // from this client go to that host.
        DefaultProfile.addEndpoint(regionId, "Green", greenEndpoint);
        IClientProfile profile = DefaultProfile.getProfile(regionId, accessKeyId, accessKeySecret);

        return new DefaultAcsClient(profile);
    }

    /**
     * 素材风险审核
     *
     * @param contentCheckRequest   检测请求
     */
    @SneakyThrows
    public ImageContentCheckResponse syncImageCheck(ImageContentCheckRequest contentCheckRequest) {
        // The whole request is logged, including every task unit it holds.
        log.info("ContentSafetyService.syncImageCheck request={}", JSON.toJSONString(contentCheckRequest));
        ImageSyncScanRequest imageSyncScanRequest = new ImageSyncScanRequest();
        // 指定api返回格式
        imageSyncScanRequest.setAcceptFormat(FormatType.JSON);
        // 指定请求方法
        imageSyncScanRequest.setMethod(MethodType.POST);
        imageSyncScanRequest.setEncoding("utf-8");
        imageSyncScanRequest.setRegionId(regionId);
        JSONObject data = new JSONObject();
        data.put("scenes",contentCheckRequest.getScenes());
        data.put("tasks",contentCheckRequest.getTaskUnitList());
        data.put("bizType",contentCheckRequest.getBizType());
        // The body is sent as UTF-8 JSON with the keys scenes, tasks and bizType. A null field is
        // passed on to the JSON object as it is.
        imageSyncScanRequest.setHttpContent(data.toJSONString().getBytes("UTF-8"), "UTF-8", FormatType.JSON);
        // 请务必设置超时时间
        imageSyncScanRequest.setConnectTimeout(3000);
        imageSyncScanRequest.setReadTimeout(6000);
        // The list collects one unit per task result, in the order the API returns them.
        List<ImageCheckResponseUnit> imageCheckResponseUnitList = Lists.newArrayList();
        try {
            // Every failure in the try block ends up in the catch below, including the
            // BizExceptions thrown here. @SneakyThrows lets checked exceptions from doAction leave
            // the method without being declared.
            HttpResponse httpResponse = acsClient.doAction(imageSyncScanRequest);
            log.info("ContentSafetyService.syncImageCheck httpResponse={}", JSON.toJSONString(httpResponse));
            // 服务端接收到请求，并完成处理返回的结果
            if (httpResponse.isSuccess()) {
                JSONObject scrResponse = JSON.parseObject(new String(httpResponse.getHttpContent(), "UTF-8"));
                log.info("ContentSafetyService.syncImageCheck scrResponse={}", scrResponse.toString());
                // Both this top-level code and each task's code must be 200. One failing task
                // throws, and the units already built for other tasks are lost.
                if (200 == scrResponse.getInteger("code")) {
                    JSONArray taskResults = scrResponse.getJSONArray("data");

                    for (Object taskResult : taskResults) {
                        ImageCheckResponseUnit responseUnit = new ImageCheckResponseUnit();
                        if (200 == ((JSONObject)taskResult).getInteger("code")) {
                            String dataId = ((JSONObject)taskResult).getString("dataId");
                            String url = ((JSONObject)taskResult).getString("url");
                            responseUnit.setDataId(dataId);
                            responseUnit.setImageUrl(url);
                            JSONArray sceneResults = ((JSONObject)taskResult).getJSONArray("results");
                            // Later scenes write over earlier ones. If two scenes both fail with
                            // labels that map, the unit keeps the scene and label of the last one.
                            // If every scene passes or has an unknown label, the unit keeps only
                            // dataId and url, and its suggestion stays unset.
                            for (Object sceneResult : sceneResults) {
                                JSONObject jsonObject = (JSONObject)sceneResult;
                                String scene = jsonObject.getString("scene");
                                String suggestion = jsonObject.getString("suggestion");
                                String label = jsonObject.getString("label");
                                if(suggestion.equals("pass")){
                                    continue;
                                }
                                // 二次检查
                                ISceneLabelEnum labelEnum = labelMapping(label);
                                // This line logs on every scene that does not pass, including when
                                // labelEnum is null.
                                log.info("ContentSafetyService.syncImageCheck 二次检查label 依然不通过 labelEnum={}",JSON.toJSONString(labelEnum));
                                if(labelEnum != null){
                                    responseUnit.setScene(scene);
                                    responseUnit.setSuggestion("noPass");
                                    responseUnit.setLabel(labelEnum.getCode());
                                }
                            }
                            // Each task with code 200 is added, whether its scenes passed or not.
                            imageCheckResponseUnitList.add(responseUnit);
                        } else {
                            throw new BizException(-1, "响应code非200");
                        }
                    }
                } else {
                    throw new BizException(-1, "响应code非200");
                }

            } else {
                throw new BizException(-1, "响应code非200");
            }
        } catch (Exception e) {
            log.info("ContentSafetyService.syncImageCheck 异常",e);
            throw e;
        }
        ImageContentCheckResponse imageContentCheckResponse = new ImageContentCheckResponse();
        imageContentCheckResponse.setImageCheckResponseUnits(imageCheckResponseUnitList);
        return imageContentCheckResponse;
    }

    /**
     * Several API labels share one category through switch fall-through. For example, "weapon" and
     * "carcrash" both give Extremism. A label outside these cases, such as "ad", gives null, and
     * the scene is then not marked as no-pass.
     */
    public static ISceneLabelEnum labelMapping(String label) {

        // 映射到本类的标签，未知标签返回null
        switch (label) {
            // 鉴黄接口返回标签
            case "porn":
                return POHLabelEnum.ObscenePornography;

            // 涉政相关标签
            case "bloody":
            case "weapon":
            case "terrorism":

                // 暴恐相关标签
            case "violence":
            case "carcrash":
            case "politics":
                return POHLabelEnum.Extremism;

            // 毒品相关标签
            case "drug":
                return POHLabelEnum.DrugRelated;

            // 赌博相关标签
            case "gamble":
                return POHLabelEnum.GamblingRelated;

            default:
                return null;

        }
    }

}
