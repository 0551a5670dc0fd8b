/*
 * Shows the paid plans, a status notice and purchase actions for the app's license. In onCreate it
 * registers listeners for license changes and language changes and starts loading prices. Prices
 * arrive as JSON from the product config's price link, are parsed into a VIPInfo, and
 * _updateVIPInfo pushes them into the price list, the notice text and the promotion image.
 * Purchase and website links have the account's customer and product ids filled in; on a TV box
 * they are shown as a QR code in a dialog instead of opening a browser. A separate dialog redeems
 * a typed renewal code through the license service.
 */
package com.prilelix.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener2;
import b00li.tv.NHttpAPI;
import b00li.tv.ProductConfig;
import b00li.tv.TVUMLicense;
import b00li.util.BackgroundTask;
import b00li.util.InputMethodUtil;
import b00li.util.ViewUtil;
import b00li.widget.CustomDialog;
import b00li.widget.GeneralListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.prilelix.model.PlanInfo;
import com.prilelix.model.VIPInfo;
import com.jalrovio.R;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.SimpleTimeZone;

import org.json.JSONObject;

public class PurchaseFragment extends BaseFragment {

    private GeneralListView glv_prices;

    private TextView tv_notice;
    private Button tv_purchase_link;
    private ImageView iv_promotion;
    private TextView _noticeTextView;
    private Button tv_btn_buynow;
    private Button tv_btn_fillcode;
    private Button tv_website_link;

    /**
     * Holds the last parsed price data; stays null until the first successful price request, and
     * the price list adapter reports zero items while it is null.
     */
    private VIPInfo _vipInfo;
    private NHttpAPI nHttpAPI = new NHttpAPI();
    /**
     * Both listener ids use -1 to mean not registered; onDestroy removes each listener and resets
     * its id to -1.
     */
    private int _licenseChangeId = -1;
    private int _lanChangedId = -1;

    @Override
    public void onAttach() {
        super.onAttach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _initHandler();
        // The -1 check keeps a second onCreate on the same instance from registering a duplicate
        // listener. A license change reloads prices because the notice depends on the current
        // product as well as on the plans.
        if (_licenseChangeId == -1) {
            _licenseChangeId = _appCtx.license().addLicenseUpdateListener(new IListener() {
                @Override
                public void onListen() {
                    _updateLicense();
                    _loadingPrices();
                }
            });
            _loadingPrices();
        }
        if (_lanChangedId == -1) {
            // Only the "app.lang" settings key triggers a refresh, since the plan and notice texts
            // are re-read through their text() accessors; other setting changes are ignored.
            _lanChangedId = _appCtx.settings().addUpdateListener(new IListener1<String>() {
                @Override
                public void onListen(String s) {
                    if (s.equals("app.lang")) {
                        _updateVIPInfo();
                    }
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout view = (ConstraintLayout)inflater.inflate(R.layout.purchase_fragment_layout, container, false);
        _initView(view);
        _updateLicense();
        _updateVIPInfo();
        return view;
    }

    @Override
    public boolean onFirstFocus() {
        return super.onFirstFocus();
    }

    /**
     * Each button's visibility is recomputed from the product config on every call, so an empty or
     * null link hides its buttons. A missing purchase link hides both tv_btn_buynow and
     * tv_purchase_link, which open the same link.
     */
    private void _updateButtonsByProductConfig() {
        ProductConfig pcfg = _appCtx.getProductConfig();
        // 动态控制Website的显示
        String website = pcfg.getWebsite();
        if (website == null || website.isEmpty()) {
            tv_website_link.setVisibility(View.GONE);
        } else {
            tv_website_link.setVisibility(View.VISIBLE);
        }
        // 动态控制购买的按钮的显示
        String purchase_link = pcfg.getPurchaseLink();
        if (purchase_link == null || purchase_link.isEmpty()) {
            tv_btn_buynow.setVisibility(View.GONE);
            tv_purchase_link.setVisibility(View.GONE);
        } else {
            tv_btn_buynow.setVisibility(View.VISIBLE);
            tv_purchase_link.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the views, wires their click handlers and applies the config-driven visibility. It
     * must run before _updateLicense and _updateVIPInfo in onCreateView, because those read the
     * fields it assigns.
     */
    private void _initView(ConstraintLayout view) {
        tv_notice = (TextView) view.findViewById(R.id.tv_notice);
        glv_prices = (GeneralListView) view.findViewById(R.id.glv_prices);
        iv_promotion = (ImageView) view.findViewById(R.id.iv_promotion);
        tv_purchase_link = (Button) view.findViewById(R.id.tv_purchase_link);
        tv_purchase_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(_appCtx.getProductConfig().getPurchaseLink());
            }
        });
        tv_website_link = (Button) view.findViewById(R.id.tv_website_link);
        tv_website_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(_appCtx.getProductConfig().getWebsite());
            }
        });
        tv_btn_buynow = (Button) view.findViewById(R.id.tv_btn_buynow);
        tv_btn_buynow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(_appCtx.getProductConfig().getPurchaseLink());
            }
        });
        tv_btn_fillcode = (Button) view.findViewById(R.id.tv_btn_fillcode);
        tv_btn_fillcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFillCodeDialog();
            }
        });
        _updateButtonsByProductConfig();
        _initGLVPromotion();
    }

    /**
     * Returns at once for a null or empty link. Otherwise "$customerId" and "$productId" in the
     * link are replaced with the current account's ids, or with empty strings when there is no
     * customer info or no current product. For example, a link ending
     * "?c=$customerId&p=$productId" with cid "42" and no product becomes "?c=42&p=".
     */
    private void openLink(String link) {
        if (link == null || link.isEmpty()) { return; }
        final String customerId;
        final String productId;
        TVUMLicense.AccountInfo info = _appCtx.license().getCurrentAccountInfo();
        if (info != null && info.hasCustomerInfo()) {
            customerId = info.cid;
            TVUMLicense.ProductInfo pinfo = info.getCurrentProduct();
            if (pinfo != null) {
                productId = pinfo.pid;
            } else {
                productId = "";
            }
        } else {
            customerId = "";
            productId = "";
        }
        link = link.replace("$customerId", customerId);
        final String finalLink = link.replace("$productId", productId);
        // On a TV box the link is shown as a QR code to scan with another device instead of
        // opening a browser.
        if (!_appCtx.isTVBox()) {
            _appCtx.openURLBrowers(finalLink);
        } else {
            // The QR code's pixel size comes from the fragment's container width and a dedicated
            // height dimension, and is read here on the calling thread before the background task
            // starts.
            final int width = getResources().getDimensionPixelSize(R.dimen.fragment_purchase_container_width);
            final int height = getResources().getDimensionPixelSize(R.dimen.fragment_purchase_qrcode_height);
            // 生成二维码
            BackgroundTask.execute(new BackgroundTask.RunnableWithResult<BitmapDrawable>() {
                @Override
                public BitmapDrawable run() {
                    Bitmap bmp = makeQRCode(finalLink, width, height);
                    return new BitmapDrawable(getResources(), bmp);
                }
            }, new IListener1<BitmapDrawable>() {
                @Override
                public void onListen(BitmapDrawable drawable) {
                    // The result arrives after the background encoding finishes, so the dialog is
                    // skipped if the fragment has been detached or hidden in the meantime.
                    if (isDetached() || isHidden()) return;
                    CustomDialog dialog = new CustomDialog(getActivity(), R.layout.qrcode_dialog, false);
                    ImageView iv_qrcode = (ImageView) dialog.getContentView().findViewById(R.id.iv_qrcode);
                    iv_qrcode.setImageDrawable(drawable);
                    dialog.show();
                }
            });
        }
    }

    // 用于生成二维码
    static Bitmap makeQRCode(String text, int w, int h) {
        // Encodes the text at error correction level H with a 4-module margin, then crops the
        // result down to the dark modules plus a 2-pixel white border. Returns null if the zxing
        // encoder throws a WriterException.
        try {
            // 图像数据转换，使用了矩阵转换
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置编码字符集
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);// 设置容错级别
            hints.put(EncodeHintType.MARGIN, 4); // 设置空白边距的宽度
            BitMatrix bitMatrix = new QRCodeWriter().encode(text,
                    BarcodeFormat.QR_CODE, w, h, hints);
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            int[] rec = bitMatrix.getEnclosingRectangle();
            // 根据横、纵轴剪切白边，四周保留2像素
            rec[0] -= 2;
            rec[1] -= 2;
            int resWidth = rec[2] + 4;
            int resHeight = rec[3] + 4;
            // The new matrix is cleared and then only the dark modules are copied over, offset by
            // the crop origin, so every pixel outside the copied modules stays white.
            BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
            resMatrix.clear();
            for (int i = 0; i < resWidth; i++) {
                for (int j = 0; j < resHeight; j++) {
                    if (bitMatrix.get(i + rec[0], j + rec[1]))
                        resMatrix.set(i, j);
                }
            }

            // The pixel array is row-major, so the pixel at (x, y) sits at index y * width + x.
            // Set modules become opaque black and all others opaque white, ready for
            // Bitmap.setPixels with a stride equal to the width.
            int[] pixels = new int[resMatrix.getWidth() * resMatrix.getHeight()];
            for (int y = 0; y < resMatrix.getHeight(); y++) {
                for (int x = 0; x < resMatrix.getWidth(); x++) {
                    if (resMatrix.get(x, y))
                        pixels[y * resMatrix.getWidth() + x] = 0xff000000;
                    else
                        pixels[y * resMatrix.getWidth() + x] = 0xffffffff;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(resMatrix.getWidth(),
                    resMatrix.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, resMatrix.getWidth(), 0, 0,
                    resMatrix.getWidth(), resMatrix.getHeight());
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a modal dialog for entering a renewal code. OK first checks the format locally with
     * TVUMLicense.validateSN and shows an error message without any network call if the check
     * fails.
     */
    private void openFillCodeDialog() {
        final CustomDialog dialog = new CustomDialog(_ctx, R.layout.user_fill_code_dialog, false);
        final Button btn_ok = (Button) dialog.getContentView().findViewById(R.id.tv_btn_ok);
        final Button btn_back = (Button) dialog.getContentView().findViewById(R.id.tv_btn_back);
        final EditText et_code = (EditText) dialog.getContentView().findViewById(R.id.et_code);
        final TextView tv_msg = (TextView) dialog.getContentView().findViewById(R.id.tv_msg);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sn = et_code.getText().toString().trim();
                if (!TVUMLicense.validateSN(sn)) {
                    tv_msg.setVisibility(View.VISIBLE);
                    tv_msg.setText(R.string.invalid_renew_code);
                    return;
                }

                // OK stays disabled while chargeCid runs, which prevents a second submission of
                // the same code. It is re-enabled only on error; on success the dialog closes
                // instead.
                btn_ok.setEnabled(false);
                _appCtx.license().chargeCid(sn, new TVUMLicense.IOnLogin() {
                    @Override
                    public void onError(String errno, String errmsg) {
                        tv_msg.setVisibility(View.VISIBLE);
                        // The error number is translated into a user-facing message, and focus
                        // returns to the code field so the user can correct it.
                        tv_msg.setText(TVUMLicense.translateError(errno));
                        btn_ok.setEnabled(true);
                        et_code.requestFocus();
                    }

                    @Override
                    public void onLogin(TVUMLicense.AccountInfo ai) {
                        // The account returned on success is saved before the dialog closes.
                        _appCtx.license().saveAccount(ai);
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
        // Installed after show(), so the input method hook applies to the views of the dialog that
        // is actually displayed.
        InputMethodUtil.installFocusIME((ViewGroup)dialog.getContentView(), true);
    }

    private void _initGLVPromotion() {
        if (glv_prices == null) { return; }
        // Lays out the price plans in a horizontal list; each item is filled from the VIPInfo plan
        // at its position.
        glv_prices.setOrientation(LinearLayoutManager.HORIZONTAL, -1, 0);
        glv_prices.setViewAndData(R.layout.vip_price_list_item_layout, new GeneralListView.IDataList() {
            @Override
            public int getCount() {
                if (_vipInfo != null) {
                    return _vipInfo.getPlans().size();
                }
                return 0;
            }

            @Override
            public Object getItem(int position) {
                // Dereferences _vipInfo without a null check; this relies on the list asking only
                // for positions below getCount, which is 0 while _vipInfo is null.
                return _vipInfo.getPlans().get(position);
            }

            @Override
            public void fillView(View itemView, int position, int itemType) {
                ViewGroup container = (ViewGroup) itemView;
                PlanInfo planInfo = (PlanInfo) getItem(position);
                TextView tv_current_price = (TextView) container.findViewById(R.id.tv_current_price);
                TextView tv_orgin_price = (TextView) container.findViewById(R.id.tv_orgin_price);
                TextView tv_discount = (TextView) container.findViewById(R.id.tv_discount);
                TextView tv_name = (TextView) container.findViewById(R.id.tv_name);
                tv_current_price.setText(planInfo.getPrice().text());
                tv_orgin_price.setText(planInfo.getOriginalPrice().text());
                tv_discount.setText(planInfo.getDiscount().text());
                tv_name.setText(planInfo.getName().text());
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Does nothing when the product config has no price link. A request error is ignored and the
     * previous _vipInfo is kept.
     */
    private void _loadingPrices() {
        String price_link = _appCtx.getProductConfig().getPriceLink();
        if (price_link == null || price_link.isEmpty()) { return; }
        nHttpAPI.restGet(price_link, new IListener2<b00li.tv.Error, JSONObject>() {
            @Override
            public void onListen(b00li.tv.Error err, JSONObject json) {
                if (err != null) { return; }
                // The new VIPInfo is fully parsed before it replaces the field, so the list keeps
                // reading the old plans until the new data is ready.
                VIPInfo vipInfo = new VIPInfo();
                vipInfo.parse(json);
                _vipInfo = vipInfo;
                _updateVIPInfo();
            }
        });
    }

    /**
     * Ignores a null link or a view that has not been created yet, and also does nothing unless
     * isOnActivity() is true. The image is requested at the container width and the promotion
     * height.
     */
    public void setPromotionImage(String link) {
        if (link == null || iv_promotion == null) { return; }
        if (!isOnActivity()) return;
        int width = getResources().getDimensionPixelSize(R.dimen.fragment_purchase_container_width);
        int height = getResources().getDimensionPixelSize(R.dimen.fragment_purchase_promotion_activity_height);
        ImageSize imageSize = new ImageSize(width, height);
        ImageLoader.getInstance().displayImage(link, iv_promotion, imageSize);
    }

    /**
     * Refreshes the price list and button visibility first. With no price data it clears the
     * notice and stops there. Otherwise it shows the discount poster, if any, and picks the trial
     * or VIP message.
     */
    private void _updateVIPInfo() {
        if (glv_prices != null && glv_prices.items() != 0) {
            // 更新价单
            glv_prices.notifyDataChange();
            glv_prices.setVisibility(View.VISIBLE);
        }
        // 动态控制按钮的ui
        _updateButtonsByProductConfig();
        if (_vipInfo == null) { tv_notice.setText(""); return; }

        // 设置对应的promotion
        String discountPoster = _vipInfo.getDiscountPoster();
        if (discountPoster != null && !discountPoster.isEmpty()) {
            setPromotionImage(discountPoster);
        }
        TVUMLicense.AccountInfo accountInfo = _appCtx.license().getCurrentAccountInfo();
        TVUMLicense.ProductInfo pinfo = null;
        boolean istrial;
        // A missing account or a missing current product counts as trial. The VIP branch is
        // therefore reached only with a non-null pinfo.
        if (accountInfo == null) {
            istrial = true;
        } else {
            pinfo = accountInfo.getCurrentProduct();
            if (pinfo != null) {
                istrial = pinfo.trial;
            } else {
                istrial = true;
            }
        }
        if (istrial) {
            tv_notice.setText(_vipInfo.getTrialMsg().text());
        } else {
            // 显示指定时区的时间串
            String orgtext = _vipInfo.getVIPMsg().text();
            Calendar now = Calendar.getInstance();
            // The configured time-zone offset is multiplied by 1000 into milliseconds for
            // SimpleTimeZone, and expireTime is multiplied by 1000L, so both are in seconds. For
            // example, an offset of 28800 gives a zone 8 hours ahead of UTC.
            SimpleTimeZone stz = new SimpleTimeZone(_appCtx.getTimeZoneOffset() * 1000, "");
            now.setTimeZone(stz);
            now.setTimeInMillis(pinfo.expireTime * 1000L);
            // Builds " YYYY.MM.DD HH:MM:SS" with its leading space. Calendar months start at 0, so
            // MONTH gets +1; for example, March 5 at 09:07:03 comes out as " 2020.03.05 09:07:03"
            // for that year.
            String expireAt = " ";
            expireAt += ViewUtil.toTextN(now.get(Calendar.YEAR), 4);
            expireAt += ".";
            expireAt += ViewUtil.toTextN(now.get(Calendar.MONTH) + 1, 2);
            expireAt += ".";
            expireAt += ViewUtil.toTextN(now.get(Calendar.DATE), 2);
            expireAt += " ";
            expireAt += ViewUtil.toTextN(now.get(Calendar.HOUR_OF_DAY), 2);
            expireAt += ":";
            expireAt += ViewUtil.toTextN(now.get(Calendar.MINUTE), 2);
            expireAt += ":";
            expireAt += ViewUtil.toTextN(now.get(Calendar.SECOND), 2);
            // The "$expireAt" placeholder in the VIP message is replaced with the formatted time;
            // if the message has no placeholder, it is shown unchanged.
            String result = orgtext.replace("$expireAt", expireAt);
            tv_notice.setText(result);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Both listeners are registered on app-wide objects, so they are removed here and their
        // ids reset, which lets a later onCreate register them again.
        if (_licenseChangeId != -1) {
            _appCtx.license().removeLicenseUpdateListener(this._licenseChangeId);
            _licenseChangeId = -1;
        }
        if (_lanChangedId != -1) {
            _appCtx.settings().removeUpdateListener(_lanChangedId);
            _lanChangedId = -1;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void _updateLicense() {}
}
